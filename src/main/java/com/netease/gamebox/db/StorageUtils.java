/*
 * Reports whether external storage is in the mounted state.
 */
package com.netease.gamebox.db;

import android.os.Environment;

public class StorageUtils {

	// 检查外部存储
	public static boolean isMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
