/*
 * Holds an article's discussion: its comments, comment and appraisal switches, like and dislike
 * counts and the user's own appraisal. Comments compare and hash by id, CommentWrapper pages them
 * with a cursor, and Appraisement names the two appraisal strings.
 */
package com.netease.gamebox.db.data;

import java.util.ArrayList;

public class Discuss {

	public class Appraise {
		public int like;
		public int dislike;
	}

	public class Comment {

		public String id;
		public String user_id;
		public String avatar;
		public String nickname;
		public String content;
		public long create_time;
		public Appraise appraise_count;
		public String my_appraisement;

		@Override
		public boolean equals(Object o) {
			// This comment's id must be non-null because id.equals is called on it directly.
			// hashCode below uses the same id, so equal comments hash alike.
			return o != null && o instanceof Comment ? id.equals(((Comment) o).id) : false;
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}
	}

	public static final class CommentWrapper {
		public ArrayList<Comment> comments;
		public String cursor;
	}

	public static final class Appraisement {
		public static final String LIKE = "like";
		public static final String DISLIKE = "dislike";
	}

	public class Config {
		public boolean enable_comment;
		public boolean enable_appraise_comment;
		public boolean enable_appraise_atricle;
	}

	public ArrayList<Comment> comments;
	public Config config;
	public Appraise appraise_count;
	public String my_appraisement;
}
