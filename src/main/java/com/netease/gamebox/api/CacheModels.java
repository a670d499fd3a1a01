/*
 * Holds a cached value and the time it was stored, for freshness checks.
 */
package com.netease.gamebox.api;

import java.util.Date;

public class CacheModels {
    public static final class CacheEntry<T> {
        public long timestamp;
        public T value;

        public CacheEntry<T> withValue(T value) {
            this.value = value;
            this.timestamp = new Date().getTime();
            return this;
        }

        /**
         * Expired when there is no value or it is at least 300 000 ms old; stored 299 999 ms ago
         * is still fresh.
         */
        public boolean isExpired() {
            return this.value == null || (new Date().getTime() - this.timestamp) >= 5 * 60 * 1000;
        }
    }
}
