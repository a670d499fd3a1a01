/*
 * Holds an article's id, title, publish time, thumbnail URLs and read state, with equality defined
 * by art_id alone.
 */
package com.netease.gamebox.db.data;

import java.util.ArrayList;

public class Article {

	public String art_id;
	public int publish_time;
	public String discuss_id;
	public String title;

	public class Url {
		public String url;
	}

	public ArrayList<Url> thumbs;
	public String content_url;
	public boolean has_read = false;

	@Override
	public boolean equals(Object o) {
		// True only when the other article's art_id is non-null and matches. A non-Article
		// argument makes the cast throw ClassCastException.
		return o != null && ((Article) o).art_id != null ? ((Article) o).art_id.equals(art_id) : false;
	}

}
