/*
 * Converts a flag entry's name, description, enabled state and extra text to and from a serialized
 * string map with numeric-string keys.
 */
package com.netease.gamebox.db;

import java.util.HashMap;

public class FlagRecord {

	public String name = null;
	public String description = null;
	public boolean enabled = false;
	public String extra = null;
	public boolean flag = false;

	public static FlagRecord fromBytes(byte[] src) {
		FlagRecord record = null;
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
		record = new FlagRecord();
		record.name = map.remove("0");
		record.description = map.remove("3");
		// Only the exact string "1" reads as enabled; "0", a missing key or any other value reads
		// as false.
		record.enabled = "1".equals(map.remove("1"));
		record.extra = map.remove("2");
		return record;
	}

	public byte[] toBytes() {
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("0", name);
		map.put("3", description);
		// Written as "1" or "0" so the string check in fromBytes restores the same value.
		map.put("1", enabled ? "1" : "0");
		map.put("2", extra);
		return Serializer.serialize(map);
	}
}
