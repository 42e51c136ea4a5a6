package com.elrovex.messageserver.server;

import java.util.Hashtable;

import org.apache.log4j.Logger;

//---------------------------------------------------------------------------
// cleanup thread - removes from the applications table references to
// application threads which are no longer running
//---------------------------------------------------------------------------
class CleanupThread extends Thread {
  Logger logger = null;
  Hashtable applications = null;
  int sleepTimeInSeconds = 60;

  public CleanupThread(Logger pLogger, Hashtable pApplications,
    int pSleepTimeInSeconds) {
    logger = pLogger;
    applications = pApplications;
    sleepTimeInSeconds = pSleepTimeInSeconds;
  }

  public void run() {
    Thread.currentThread().setName(getClass().getName());

    while (true) {
      boolean isCleaned = false;
      AbstractServerApplication currentApp = null;

      try {
        Object[] keys = applications.keySet().toArray();
        int size = keys.length;

        // remove expired (dead) and null applications
        for (int i = 0; i < size; i++) {
          currentApp = (AbstractServerApplication) applications.get(keys[i]);

          if (currentApp != null) {
            if (!currentApp.isAlive()) {
              // iterating over a copy of the keys, so removal is safe
              applications.remove(keys[i]);
              isCleaned = true;
            }
          }
          else {
            applications.remove(keys[i]);
            logger.error("Removed null application object from collection: " +
              keys[i]);
          }
        }
        // end for each hashtable key
      }
      catch (Exception e) {
        logger.error("Exception in cleanup thread. Continuing", e);
      }

      try {
        Thread.sleep(sleepTimeInSeconds * 1000);
      }
      catch (InterruptedException e) {
      }

      // output diagnostic message if required
      if (isCleaned) {
        logger.info(
          "Cleaned up application thread(s). Current application (connection) count: " +
          applications.size());
      }
    }
  }
}
