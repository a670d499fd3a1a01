/*
 * Writes log output only when a static level allows it, and tags each message with the simple name
 * of the class that called into Logger.
 */
package com.netease.ps.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 用于记录日志的工具类
 */

public class Logger {
    private static int logLevel = Log.INFO;

    /**
     * Walks the current stack for the first frame outside Logger whose previous frame is inside
     * Logger, which is the outside caller. The package is stripped, so com.x.Foo becomes "Foo".
     * Returns "Logging" when no such frame exists.
     */
    public static final String getCallerClassName() {
        StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
        for (int i = 1; i < stElements.length; i++) {
            StackTraceElement ste = stElements[i];
            if (!ste.getClassName().equals(Logger.class.getName())
                    && stElements[i - 1].getClassName().equals(Logger.class.getName())) {
                return stElements[i].getClassName().replaceAll("^.*\\.", "");
            }
        }
        return "Logging";
    }

    /**
     * 根据当前日志打印级别决定是否要打印信息
     *
     * @param msg 要打印的信息
     */
    public static final void logMessage(String msg) {
        // With logLevel at Log.INFO, isLoggable(Log.VERBOSE) is false because VERBOSE is lower, so
        // nothing prints unless logLevel is lowered. When it does print, it uses error priority.
        if (isLoggable(Log.VERBOSE))
            Log.e(getCallerClassName(), msg);
    }

    public static boolean isLoggable(int level) {
        return logLevel <= level;
    }

    public static void logThrowable(Throwable t) {
        if (isLoggable(Log.VERBOSE)) {
            // The stack trace is rendered into a string so it can go through logMessage and its
            // caller tag.
            StringWriter caughtWriter = new StringWriter();
            t.printStackTrace(new PrintWriter(caughtWriter));
            caughtWriter.flush();
            logMessage(caughtWriter.toString());
        }
    }
}
