/*
 * Captures java.util.logging records from one thread by attaching a handler to the root logger.
 * forThread attaches the handler, and drainMessages detaches it and returns a copy of the text, so
 * each forThread needs a matching drainMessages or the handler stays attached and keeps
 * collecting.
 */
package com.melvatro.css.util;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Collects the java.util.logging messages (warning and above) that one thread issues, for
 * example while an image decoder runs, so the caller can report them with its own log.
 */
public class CssMessageLog extends Handler {

  private final long threadId;
  private final StringBuilder messages = new StringBuilder();

  private CssMessageLog(Thread thread) {
    this.threadId = thread.getId();
    // Records below WARNING fail isLoggable in publish and are dropped.
    setLevel(Level.WARNING);
  }

  /** Starts collecting the messages of the thread. */
  public static CssMessageLog forThread(Thread thread) {
    CssMessageLog log = new CssMessageLog(thread);
    Logger.getLogger("").addHandler(log);
    return log;
  }

  /** Stops collecting and returns what was collected, one message a line. */
  public static StringBuilder drainMessages(CssMessageLog log) {
    Logger.getLogger("").removeHandler(log);
    synchronized (log.messages) {
      return new StringBuilder(log.messages);
    }
  }

  @Override
  public void publish(LogRecord record) {
    // A root handler sees the records of every thread, so the thread id filters out all but the
    // watched one.
    if (record.getLongThreadID() == threadId && isLoggable(record)) {
      synchronized (messages) {
        if (messages.length() > 0) {
          messages.append('\n');
        }
        messages.append(record.getMessage());
      }
    }
  }

  @Override
  public void flush() {
  }

  @Override
  public void close() {
  }
}
