package com.netease.gamebox.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Java serialization of the maps and lists the records store, and checked casts of what comes
 * back.
 */
public class Serializer {

	/**
	 * Returns null when the object cannot be written.
	 */
	public static byte[] serialize(Object object) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
		} catch (IOException e) {
			return null;
		}
		return bytes.toByteArray();
	}

	/**
	 * Returns null for null input or bytes that do not read back as an object.
	 */
	public static Object deserialize(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			Object object = in.readObject();
			in.close();
			return object;
		} catch (IOException | ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Returns the same map, typed. A null map gives null; a non-null key or value of another class
	 * throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> HashMap<K, V> typedMap(HashMap map, Class<K> keyClass, Class<V> valueClass) {
		if (map == null) {
			return null;
		}
		for (Object entry : map.entrySet()) {
			Map.Entry e = (Map.Entry) entry;
			keyClass.cast(e.getKey());
			valueClass.cast(e.getValue());
		}
		return (HashMap<K, V>) map;
	}

	/**
	 * Returns the same list, typed. A null list gives null; a non-null element of another class
	 * throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> castList(ArrayList list, Class<T> itemClass) {
		if (list == null) {
			return null;
		}
		for (Object item : list) {
			itemClass.cast(item);
		}
		return (ArrayList<T>) list;
	}
}
