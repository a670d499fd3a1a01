/*
 * Converts a key and a long timestamp to and from a serialized string map, with the timestamp
 * stored as a decimal string under "1".
 */
package com.netease.gamebox.db;

import java.util.HashMap;

public class TimedRecord {

	public String key = null;
	public long timestamp = 0L;

	public static TimedRecord fromBytes(byte[] src) {
		TimedRecord record = null;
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
		record = new TimedRecord();
		record.key = map.remove("0");
		final String date = map.remove("1");
		// Only a missing value defaults to 0. An empty or non-numeric string makes Long.valueOf
		// throw NumberFormatException, which is not caught here.
		record.timestamp = (date == null) ? 0L : Long.valueOf(date);
		return record;
	}

	public byte[] toBytes() {
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("0", key);
		map.put("1", String.valueOf(timestamp));
		return Serializer.serialize(map);
	}
}
