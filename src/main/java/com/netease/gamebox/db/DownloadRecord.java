/*
 * Converts a download entry's seven fields to and from a serialized string map keyed "0" to "6",
 * with the two int fields stored as decimal strings.
 */
package com.netease.gamebox.db;

import android.text.TextUtils;

import java.util.HashMap;

public class DownloadRecord {

	public String url;
	public String type;
	public String icon;
	public int rank;
	public String title;
	public String subtitle;
	public int count;

	public static DownloadRecord fromBytes(byte[] src) {
		DownloadRecord record = null;
		final HashMap<String, String> map;
		try {
			// The result is null if the deserialized object fails the HashMap cast or the
			// conversion yields null.
			map = Serializer.typedMap((HashMap) Serializer.deserialize(src), String.class, String.class);
			if (map == null) {
				return null;
			}
		} catch (ClassCastException e) {
			// 忽略序列化失败
			return record;
		}
		record = new DownloadRecord();
		record.url = map.remove("0");
		record.type = map.remove("1");
		record.icon = map.remove("2");
		final String rank = map.remove("3");
		// A missing or empty rank becomes -1. A non-numeric string makes Integer.valueOf throw
		// NumberFormatException, which is not caught here.
		record.rank = TextUtils.isEmpty(rank) ? -1 : Integer.valueOf(rank);
		record.title = map.remove("4");
		record.subtitle = map.remove("5");
		final String count = map.remove("6");
		// A missing or empty count becomes 0, so a count of 3 written as "3" reads back as 3,
		// while an absent key reads as 0.
		record.count = TextUtils.isEmpty(count) ? 0 : Integer.valueOf(count);
		return record;
	}

	public byte[] toBytes() {
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("0", url);
		map.put("1", type);
		map.put("2", icon);
		// A rank of -1 is written as "-1" and parsed back to -1, not through the empty-string
		// default.
		map.put("3", String.valueOf(rank));
		map.put("4", title);
		map.put("5", subtitle);
		map.put("6", String.valueOf(count));
		return Serializer.serialize(map);
	}
}
