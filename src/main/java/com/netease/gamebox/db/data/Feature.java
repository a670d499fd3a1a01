/*
 * Holds one feature entry with a name, key, icon string, action code and icon type, and declares
 * the constants 1 and 2 beside them.
 */
package com.netease.gamebox.db.data;

public class Feature {
	public static final int ICON_NORMAL = 1;
	public static final int ICON_BANNER = 2;

	public String name;
	public String key;
	public String icon;
	public int action;
	public int icon_type;
}
