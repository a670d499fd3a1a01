/*
 * Holds one announcement with its category name and color. Gson maps summary from the JSON key
 * "abstract", a reserved word in Java.
 */
package com.netease.gamebox.db.data;

import com.google.gson.annotations.SerializedName;

public class Announcements {

	public String discuss_id;
	public long create_time;
	public String title;
	@SerializedName("abstract")
	public String summary;
	public String content_url;
	public String id;
	public AnnounceCategory category;

	public class AnnounceCategory {
		public String name;
		public String color;
	}
}
