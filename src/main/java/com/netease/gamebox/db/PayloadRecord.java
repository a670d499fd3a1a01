/*
 * Converts a byte payload plus tag and label to and from a serialized string map, storing the
 * payload as hex text under key "0".
 */
package com.netease.gamebox.db;

import com.netease.gamebox.util.CodecUtils;

import java.util.HashMap;

public class PayloadRecord {

	public byte[] payload = null;
	public String tag = null;
	public String label = null;

	public static PayloadRecord fromBytes(byte[] src) {
		PayloadRecord record = null;
		HashMap<String, String> map;
		try {
			map = Serializer.typedMap((HashMap) Serializer.deserialize(src), String.class, String.class);
			if (map == null) {
				return null;
			}
		} catch (ClassCastException e) {
			return record;
		}
		record = new PayloadRecord();
		// Reading order differs from writing order, which is harmless because each key is removed
		// independently.
		record.label = map.remove("2");
		record.tag = map.remove("1");
		// Decodes the hex text that toBytes wrote with CodecUtils.toHexString back into bytes.
		record.payload = CodecUtils.fromHexString(map.remove("0"));
		return record;
	}

	public byte[] toBytes() {
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("0", CodecUtils.toHexString(payload));
		map.put("1", tag);
		map.put("2", label);
		return Serializer.serialize(map);
	}
}
