package com.elrovex.messageserver.common;

import java.util.ArrayList;

/**
 * Lists the threads that are alive in this JVM.
 */
public class ThreadDiagnostics {
  public ArrayList getAllThreads() {
    ThreadGroup root = Thread.currentThread().getThreadGroup();

    while (root.getParent() != null) {
      root = root.getParent();
    }

    // enumerate fills at most the array's length, so leave room for threads started meanwhile
    Thread[] threads = new Thread[root.activeCount() * 2 + 10];
    int count = root.enumerate(threads, true);
    ArrayList allThreads = new ArrayList();

    for (int i = 0; i < count; i++) {
      allThreads.add(threads[i]);
    }

    return allThreads;
  }
}
