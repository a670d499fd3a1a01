/*
 * Stores the comments of a discussion as Gson JSON rows keyed by discussion id and reads them back
 * into Discuss.Comment objects. LocalCacheManager calls replaceComments inside a transaction and
 * calls deleteByDiscussId on its own.
 */
package com.netease.gamebox.database.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.netease.gamebox.db.data.Discuss;

import java.util.ArrayList;

public class CommentDao extends BaseDao {
	public static final String TAB_COMMENT = "local_danma";

	public static final String KEY_ID = "id";
	public static final String COL_DISCUSS_ID = "discussId";
	public static final String COL_COMMENT = "comment";

	public static CommentDao instance;

	public static synchronized CommentDao getInstance() {
		if (instance == null) {
			instance = new CommentDao();
		}
		return instance;
	}

	private CommentDao() {
		super();
	}

	/**
	 * Returns true unless delete throws, whatever number of rows it removed, including none.
	 */
	public boolean deleteByDiscussId(String discussId) {
		boolean result = true;
		try {
			getDatabase().delete(TAB_COMMENT, "discussId = ?", new String[] {discussId});
		} catch (Throwable err) {
			result = false;
		}
		return result;
	}

	public ArrayList<Discuss.Comment> queryComments(String discussId) {
		ArrayList<Discuss.Comment> comments = new ArrayList<>();
		String sql = "SELECT * FROM " + TAB_COMMENT + " WHERE " + COL_DISCUSS_ID + " = ?";
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(sql, new String[] {String.valueOf(discussId)});
			while (cursor.moveToNext()) {
				// Each row is rebuilt from its JSON alone. JSON that Gson cannot parse throws,
				// which ends the loop and makes the method return null.
				String c_json = cursor.getString(cursor.getColumnIndex(COL_COMMENT));
				Discuss.Comment comment = new Gson().fromJson(c_json, Discuss.Comment.class);
				comments.add(comment);
			}
			return comments;
		} catch (Throwable error) {
			error.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		return null;
	}

	public boolean replaceComments(String discussId, ArrayList<Discuss.Comment> comments) {
		boolean result = false;
		try {
			// Only inserts: no rows for this discussion are deleted first, so earlier comments
			// stay unless deleteByDiscussId ran before. A false from insertComment is not checked,
			// and a null list throws and leaves result false.
			for (Discuss.Comment c : comments) {
				insertComment(discussId, c);
			}
			result = true;
		} catch (Throwable error) {
			error.printStackTrace();
		}
		return result;
	}


	public boolean insertComment(String discussId, Discuss.Comment comment) {
		boolean result = false;
		try {
			ContentValues values = new ContentValues();
			values.put(COL_DISCUSS_ID, discussId);
			values.put(COL_COMMENT, new Gson().toJson(comment));
			long this_id = getDatabase().insert(TAB_COMMENT, null, values);
			// insert signals failure by returning -1 instead of throwing.
			if (this_id != -1) {
				result = true;
			}
		} catch (Throwable error) {
			error.printStackTrace();
		}
		return result;
	}
}
