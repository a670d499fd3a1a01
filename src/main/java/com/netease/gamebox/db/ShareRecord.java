/*
 * Converts a share entry's seven fields to and from a serialized string map keyed "0" to "6". It
 * also reports whether enough fields are set for the entry to be used, with isReady building on
 * isComplete.
 */
package com.netease.gamebox.db;

import android.text.TextUtils;

import java.util.HashMap;

public class ShareRecord {

	public String id;
	public String name;
	public String url;
	public String icon;
	public int level;
	public String extra;
	public String link;

	public static ShareRecord fromBytes(byte[] src) {
		ShareRecord record = null;
		final HashMap<String, String> map;
		try {
			map = Serializer.typedMap((HashMap) Serializer.deserialize(src), String.class, String.class);
			if (map == null) {
				return null;
			}
		} catch (ClassCastException e) {
			// 忽略序列化失败
			return record;
		}
		record = new ShareRecord();
		record.id = map.remove("0");
		record.name = map.remove("1");
		record.url = map.remove("2");
		record.icon = map.remove("3");
		final String level = map.remove("4");
		// A missing or empty level becomes -1, matching the "-1" that toBytes writes for that
		// value. A non-numeric string throws NumberFormatException.
		record.level = TextUtils.isEmpty(level) ? -1 : Integer.valueOf(level);
		record.extra = map.remove("5");
		record.link = map.remove("6");
		return record;
	}

	public boolean isComplete() {
		// Complete means name and url are both non-null; empty strings still count as set.
		return name != null && url != null;
	}
	
	public boolean isReady() {
		// Ready also requires link, so a record can be complete without being ready.
		return isComplete() && link != null;
	}

	public byte[] toBytes() {
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("0", id);
		map.put("1", name);
		map.put("2", url);
		map.put("3", icon);
		map.put("4", String.valueOf(level));
		map.put("5", extra);
		map.put("6", link);
		return Serializer.serialize(map);
	}
}
