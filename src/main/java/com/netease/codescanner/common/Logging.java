/*
 * Static wrapper over android.util.Log that tags each entry with the simple class name of its
 * caller and drops entries whose level is below minLevel. With minLevel at 4 and only levels 0 to
 * 2 used here, isLoggable returns false for every call, so nothing is logged unless minLevel is
 * lowered.
 */
package com.netease.codescanner.common;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logging {

    // Levels: 0 debug, 1 info, 2 error; levels below minLevel are dropped.
    private static int minLevel = 4;

    public static final String callerTag() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String tag = "Logging";
        // Finds the first frame outside Logging that directly follows a Logging frame; the regex
        // strips its package, so com.netease.codescanner.camera.CameraManager gives CameraManager.
        // If no such frame is found, the tag stays "Logging".
        for (int i = 1; i < stack.length; ++i) {
            if (stack[i - 1].getClassName().endsWith("common.Logging") &&
                    !stack[i].getClassName().endsWith("common.Logging")) {
                tag = stack[i].getClassName().replaceAll("^.*\\.", "");
                break;
            }
        }
        return tag;
    }

    public static final void debug(String txt) {
        if (isLoggable(0)) {
            Log.d(callerTag(), txt);
        }
    }

    public static void logException(Throwable e) {
        if (isLoggable(2)) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            writer.flush();
            error(writer.toString());
        }
    }

    public static boolean isLoggable(int level) {
        return minLevel <= level;
    }


    public static final void info(String txt) {
        if (isLoggable(1)) {
            Log.i(callerTag(), txt);
        }
    }

    public static final void error(String txt) {
        if (isLoggable(2)) {
            Log.e(callerTag(), txt);
        }
    }
}
