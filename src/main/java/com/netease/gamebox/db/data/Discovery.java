/*
 * Holds one page of discovery content: a cursor, a list of items and a metas block. Each item has
 * an id, a type string and a publish time. Its info carries a title, a background, vote options
 * with amounts, the chosen option id, an end time and display flags. Metas holds an indexed game
 * center list and a list of videos.
 */
package com.netease.gamebox.db.data;

import java.util.ArrayList;

public class Discovery {

	public String cursor;
	public ArrayList<Item> items;
	public Meta metas;

	public class GamecenterItem {
		public String id;
		public String icon_url;
		public String title;
	}

	public class GamecenterInfo {
		public int index;
		public ArrayList<GamecenterItem> items;
	}

	public class VideoInfo {
		public String id;
		public String background_url;
		public String video_url;
		public String title;
	}

	public class Item {
		public String id;
		public String type;
		public long publish_time;
		public Info info;
	}

	public class Meta {
		public GamecenterInfo gamecenter_info;
		public ArrayList<VideoInfo> video_info;
	}

	public class Option {
		public String id;
		public String title;
		public int amount;
	}

	public class Info {
		public String title;
		public String background_url;
		public String vote_option_id;
		public long end_time;
		public ArrayList<Option> options;
		public boolean display_comment;
		public boolean valid;
	}
}
