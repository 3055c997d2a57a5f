/*
 * Gives subclasses a log level, a prefix and a log method that prints to System.err through the
 * static printLog, which other code can also call with its own level and prefix. Both log and
 * printLog compare the levels, so a message whose level is above logLevel prints nothing on either
 * path.
 */
package com.melvatro.util;

/**
 * Base of the classes that log: a message is printed when its level is at most the log level
 * of the object (0 logs nothing).
 */
public class LoggingResourceBase {

    protected short logLevel;
    protected String logPrefix;

    public LoggingResourceBase() {
        this((short) 0, null);
    }

    public LoggingResourceBase(short logLevel, String logPrefix) {
        this.logLevel = logLevel;
        this.logPrefix = logPrefix;
    }

    public short getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(short logLevel) {
        this.logLevel = logLevel;
    }

    public void log(int level, String message) {
        if (level <= logLevel) {
            printLog(level, logLevel, logPrefix, message);
        }
    }

    /**
     * Prints a message to System.err if level is at most logLevel.
     */
    public static void printLog(int level, short logLevel, String prefix, String message) {
        if (level > logLevel) {
            return;
        }
        // Example: prefix "pdf", level 2 and message "x" print "[pdf] 2: x"; a null prefix prints
        // "2: x".
        System.err.println((prefix == null ? "" : "[" + prefix + "] ") + level + ": " + message);
    }
}
