/*
 * Holds one page of daily news: a cursor plus groups, each with an id, a creation time and items
 * carrying a title, an image, a link and an int type.
 */
package com.netease.gamebox.db.data;

import java.util.ArrayList;

public class DailyNews {

	public String cursor;

	public class DailyNewsGroup {

		public String id;
		public long create_time;
		public ArrayList<Item> items;

		public class Item {
			public String discuss_id;
			public String title;
			public String image;
			public long create_time;
			public String content_url;
			public int type;
		}
	}

	public ArrayList<DailyNewsGroup> data;
}
