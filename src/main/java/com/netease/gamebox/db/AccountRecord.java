/*
 * Converts an account's six string fields to and from a serialized string map. Each field sits
 * under a fixed numeric-string key, and fromBytes and toBytes must use the same key per field to
 * round-trip.
 */
package com.netease.gamebox.db;

import java.util.HashMap;

public class AccountRecord {

	public String id = null;
	public String token = null;
	public String secret = null;
	public String account = null;
	public String region = null;
	public String server = null;

	public static AccountRecord fromBytes(byte[] src) {
		AccountRecord record = null;
		HashMap<String, String> map;
		try {
			// The result is null when the deserialized object fails the cast to HashMap, which
			// throws ClassCastException, or when the conversion yields null.
			map = Serializer.typedMap((HashMap) Serializer.deserialize(src), String.class, String.class);
			if (map == null) {
				return null;
			}
		} catch (ClassCastException e) {
			return record;
		}
		record = new AccountRecord();
		// Keys do not follow field order: id is "0", secret "1", account "2", token "3", and a
		// missing key leaves its field null.
		record.id = map.remove("0");
		record.token = map.remove("3");
		record.secret = map.remove("1");
		record.account = map.remove("2");
		record.region = map.remove("4");
		record.server = map.remove("5");
		return record;
	}

	public byte[] toBytes() {
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("0", id);
		map.put("3", token);
		map.put("1", secret);
		map.put("2", account);
		map.put("4", region);
		map.put("5", server);
		return Serializer.serialize(map);
	}
}
