/*
 * Keeps process-wide CacheEntry lookups in two static maps: a flat map keyed by key, and a nested
 * map grouped first by tag and then by key. The two are independent, so an entry stored with a tag
 * is only found through the two-argument get.
 */
package com.netease.gamebox.db;

import com.netease.gamebox.api.CacheModels.CacheEntry;

import java.util.HashMap;

public class MemoryCache {
	private static HashMap<String, HashMap<String, CacheEntry>> nestedCache = new HashMap<String, HashMap<String, CacheEntry>>();
	private static HashMap<String, CacheEntry> cache = new HashMap<String, CacheEntry>();

	public static CacheEntry get(String tag, String key) {
		HashMap<String, CacheEntry> map = nestedCache.get(tag);
		// An unknown tag returns null without creating an inner map.
		return (map != null) ? map.get(key) : null;
	}

	public static void putNested(String tag, String key, CacheEntry value) {
		HashMap<String, CacheEntry> map = nestedCache.get(tag);
		if (map == null) {
			// The tag's inner map is created on first use and reused after that.
			nestedCache.put(tag, map = new HashMap<String, CacheEntry>());
		}
		map.put(key, value);
	}

	public static CacheEntry get(String key) {
		return cache.get(key);
	}

	public static void put(String key, CacheEntry value) {
		cache.put(key, value);
	}
	
	/**
	 * Removes from the flat map only; tagged entries go away only through clear.
	 */
	public static void remove(String key) {
		cache.remove(key);
	}

	public static void clear() {
		if (cache != null) {
			cache.clear();
		}
		if (nestedCache != null) {
			nestedCache.clear();
		}
	}
}
