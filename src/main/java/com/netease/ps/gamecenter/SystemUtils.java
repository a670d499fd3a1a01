/*
 * Small static helpers for reading total memory from /proc/meminfo, closing streams while logging
 * errors, checking for an active Wi-Fi network and building a launch URI for a package.
 */
package com.netease.ps.gamecenter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.ps.util.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemUtils {
    /**
     * Reads only the first line of /proc/meminfo, keeps the last run of digits on it and
     * multiplies by 1000, so a line MemTotal: 2048000 kB gives 2048000000. Returns null on a read
     * error or when the line holds no digits.
     */
    public static Long readTotalMemory() {
        RandomAccessFile reader = null;
        String load = null;
        long memory = 0;

        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();

            Pattern pattern = Pattern.compile("(\\d+)");
            Matcher matcher = pattern.matcher(load);
            String result = "";

            while (matcher.find()) {
                result = matcher.group(1);
            }

            reader.close();
            memory = Long.parseLong(result) * 1000;

            return memory;
        } catch (IOException ex) {
            Logger.logThrowable(ex);
            return null;
        } catch (NumberFormatException ex) {
            Logger.logThrowable(ex);
            return null;
        } finally {
            closeQuietly(reader);
        }
    }

    /**
     * Accepts null so finally blocks can call it whether or not the resource was ever opened.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                Logger.logThrowable(ex);
            }
        }
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which is reported as not on Wi-Fi.
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();

        if (networkInfo != null) {
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }

        return false;
    }

    public static String buildLaunchUri(String packageName) {
        return "com.netease.downloader://launch/?package=" + packageName;
    }
}
