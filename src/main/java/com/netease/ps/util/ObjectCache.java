/*
 * Opens DiskLruCache directories under the app's files directory and stores Java-serialized
 * objects in them, one value per key. openCache keeps a process-wide map from absolute path to the
 * opened cache and its parameters. Repeated opens of the same name therefore share one instance
 * and must pass the same parameters. readCacheObject and writeCacheObject lock on the cache object
 * itself, and after logging any failure they return null or false.
 */
package com.netease.ps.util;

import android.content.Context;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Locale;

public class ObjectCache {
    public static File getCacheFile(Context context, String cacheName) {
        // Placed under getFilesDir rather than the cache directory; DiskLruCache uses this path as
        // its directory.
        File filesDir = context.getFilesDir();
        return new File(filesDir.getPath() + File.separator + cacheName);
    }

    /**
     * valueCount is fixed at 1, so each key holds one serialized object at index 0. Returns null
     * if opening fails.
     */
    public static DiskLruCache openCache(Context context, String cacheName, int appVersion, long maxSize) {
        File cacheFile = getCacheFile(context, cacheName);
        return openCacheFile(cacheFile, appVersion, 1, maxSize);
    }

    /**
     * Synchronized on the class, which guards the lazily created caches map and the
     * check-then-open sequence.
     */
    private static synchronized DiskLruCache openCacheFile(File cacheFile, int appVersion, int valueCount, long maxSize) {
        if (caches == null) {
            caches = new HashMap<>();
        }
        String absolutePath = cacheFile.getAbsolutePath();
        CacheEntry cacheEntry = caches.get(absolutePath);
        DiskLruCache diskCache = null;

        if (cacheEntry != null) {
            // Reopening a known path with a different version, value count or size throws. For
            // example, version 1 and then version 2 gives "cache ... changes: 1 1 ... -> 2 1 ...".
            if (cacheEntry.appVersion != appVersion || cacheEntry.valueCount != valueCount
                    || cacheEntry.maxSize != maxSize) {
                throw new RuntimeException(String.format(Locale.ENGLISH, "cache %s changes: %d %d %d -> %d %d %d",
                        absolutePath, cacheEntry.appVersion, cacheEntry.valueCount, cacheEntry.maxSize, appVersion,
                        valueCount, maxSize));
            }
            diskCache = cacheEntry.cache;
        } else {
            try {
                // Only successful opens are recorded, so an open that fails is attempted again on
                // the next call.
                diskCache = DiskLruCache.open(cacheFile, appVersion, valueCount, maxSize);
                if (diskCache != null) {
                    CacheEntry entry = new CacheEntry(diskCache, appVersion, valueCount, maxSize);
                    caches.put(absolutePath, entry);
                } else {
                    diskCache = null;
                }
            } catch (IOException e) {
                // After an I/O failure diskCache is still null, and null is returned.
                Logger.logThrowable(e);
            }
        }

        return diskCache;
    }

    public static Object readCacheObject(DiskLruCache cache, String cacheKey) {
        // Locking on the cache instance serializes reads and writes made through this class.
        // Because openCache hands out one shared instance per path, every caller locks the same
        // object.
        synchronized (cache) {
            DiskLruCache.Snapshot cacheSnapshot = null;
            try {
                cacheSnapshot = cache.get(cacheKey);
            } catch (IOException e) {
                Logger.logThrowable(e);
                return null;
            }
            if (cacheSnapshot == null)
                return null;

            Object cacheObject = null;
            ObjectInputStream objectStream = null;
            try {
                // Index 0 matches the single value slot that openCache creates.
                objectStream = new ObjectInputStream(cacheSnapshot.getInputStream(0));
                cacheObject = objectStream.readObject();
            } catch (StreamCorruptedException e) {
                Logger.logThrowable(e);
                cacheObject = null;
            } catch (IOException e) {
                Logger.logThrowable(e);
                cacheObject = null;
            } catch (ClassNotFoundException e) {
                Logger.logThrowable(e);
                cacheObject = null;
            } finally {
                // Closed on every path; closing the snapshot releases the file streams it holds.
                closeQuietly(objectStream);
                closeQuietly(cacheSnapshot);
            }

            return cacheObject;
        }
    }

    public static boolean writeCacheObject(DiskLruCache cache, String cacheKey, Serializable obj) {
        synchronized (cache) {
            DiskLruCache.Editor diskEditor;
            try {
                // edit returns null while another edit of the same key is open, and this method
                // then reports false.
                diskEditor = cache.edit(cacheKey);
            } catch (IOException e) {
                Logger.logThrowable(e);
                return false;
            }

            if (diskEditor == null) {
                return false;
            }
            boolean success = false;
            ObjectOutputStream objectOutputStream = null;
            try {
                objectOutputStream = new ObjectOutputStream(diskEditor.newOutputStream(0));
                objectOutputStream.writeObject(obj);
                // The stream is closed before diskEditor.commit() so every serialized byte has reached
                // the editor stream first. Nulling it stops the finally block from closing it
                // twice.
                objectOutputStream.close();
                objectOutputStream = null;
                diskEditor.commit();
                success = true;
            } catch (IOException e) {
                Logger.logThrowable(e);
                try {
                    // abort discards the partial write, so any previous value for the key stays
                    // readable.
                    diskEditor.abort();
                } catch (IOException e2) {
                    Logger.logThrowable(e2);
                }
            } finally {
                if (objectOutputStream != null) {
                    closeQuietly(objectOutputStream);
                }
            }
            return success;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Created lazily in openCacheFile. Nothing here removes entries, so an opened cache stays in
     * the map for the life of the process.
     */
    private static HashMap<String, ObjectCache.CacheEntry> caches;

    /**
     * Records the parameters each cache was opened with, so later opens of the same path can be
     * checked against them.
     */
    private static final class CacheEntry {
        public DiskLruCache cache;
        public int appVersion;
        public int valueCount;
        public long maxSize;

        public CacheEntry(DiskLruCache cache, int appVersion, int valueCount, long maxSize) {
            this.cache = cache;
            this.appVersion = appVersion;
            this.valueCount = valueCount;
            this.maxSize = maxSize;
        }
    }
}
