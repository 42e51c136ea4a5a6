package com.elrovex.messageserver.common;

/**
 * Small helpers for the servers' log output.
 */
public class SysUtils {
  /**
   * Returns the exception's own text followed by at most maxFrames lines of its stack trace.
   */
  public static String getExceptionStackTrace(Throwable e, int maxFrames) {
    StringBuffer buff = new StringBuffer(e.toString());
    StackTraceElement[] frames = e.getStackTrace();

    for (int i = 0; i < frames.length && i < maxFrames; i++) {
      buff.append("\n\tat ").append(frames[i]);
    }

    return buff.toString();
  }
}
