/*
 * Static settings shared by the game center: the package name, used as a prefix for cache names
 * and asset paths, and two cache specifications that each give a name, an entry limit and a byte
 * limit.
 */
package com.netease.ps.gamecenter;

public class AppConfig2 {
    public static final String packageName = AppConfig2.class.getPackage().getName();

    public static final class CacheSpecs {
        /**
         * GENERAL allows 1 entry of up to 1,048,576 bytes, and REMOTE_CONTENT allows 1 entry of up
         * to 52,428,800 bytes (50 * 1024 * 1024).
         */
        public static final CacheSpec GENERAL = new CacheSpec(
                AppConfig2.packageName + "/general", 1, 1024 * 1024);
        public static final CacheSpec REMOTE_CONTENT = new CacheSpec(
                AppConfig2.packageName + "/remote_content", 1, 50 * 1024 * 1024);
    }

    public static final class CacheSpec {
        public String name;
        public int maxEntries;
        public int maxBytes;

        public CacheSpec(String name, int maxEntries, int maxBytes) {
            this.name = name;
            this.maxEntries = maxEntries;
            this.maxBytes = maxBytes;
        }
    }
}
