/*
 * Once started, waits the quiet time and then ends the JVM with exit status 0; an interrupt during
 * the wait ends only this thread.
 */
package com.elrovex.dualrpc.server;

import org.apache.log4j.Logger;

class ShutdownThread extends Thread {
    protected int quietTimeInSeconds = 10;
    protected Logger logger = null;

    public ShutdownThread(int quietTimeInSeconds, Logger logger) {
        logger.info("Instantiating ShutdownThread");
        this.quietTimeInSeconds = quietTimeInSeconds;
        this.logger = logger;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        logger.info("Triggering shutdown in " + quietTimeInSeconds + " seconds");

        // Sleep and exit
        try {
            // Zero or negative skips the wait and exits at once; 10 sleeps 10000 ms.
            if (quietTimeInSeconds > 0) {
                Thread.sleep(quietTimeInSeconds * 1000);
            }
            logger.info("Server terminated");
            System.exit(0);
        } catch (InterruptedException e) {
            // Ok. Forces exit of thread
        }
    }
}
