/*
 * Holds a hotspot page: a cursor, a reminder flag, a save time and items, each with a type, key,
 * name, icon and its own reminder flag. Two nested classes describe icon and picture features.
 */
package com.netease.gamebox.db.data;

import java.util.ArrayList;

public class Hotspot {
	
	public String cursor;
	public boolean remind;
	public long save_time;
	
	public class Item {
		public int type;
		public String key;
		public String name;
		public String icon;
		public boolean remind;
	}
	
	public ArrayList<Item> items;
	
	public class IconFeature {
		public int type;
		public String key;
		public String name;
		public String icon;
	}
	
	public class PicFeature {
		public int type;
		public String key;
		public String name;
		public String background_url;
	}
	

}
