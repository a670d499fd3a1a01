/*
 * Base for the DAOs: it hands out the shared connection from GameBoxDatabase and wraps its
 * transaction and cursor calls.
 */
package com.netease.gamebox.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;

import com.netease.gamebox.database.GameBoxDatabase;

public abstract class BaseDao {
	protected SQLiteDatabase database;
	private Handler handler = new Handler(Looper.getMainLooper());
	public BaseDao() {
		this.database = GameBoxDatabase.getInstance().getDatabase();
	}

	/**
	 * Asks the GameBoxDatabase singleton on every call instead of reading the field set in the
	 * constructor.
	 */
	public SQLiteDatabase getDatabase() {
		return GameBoxDatabase.getInstance().getDatabase();
	}


	public void beginTransaction2() {
		getDatabase().beginTransaction();
	}

	public void setTransactionSuccessful2() {
		getDatabase().setTransactionSuccessful();
	}

	public void endTransaction2() {
		try {
			getDatabase().endTransaction();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Swallows every throwable, including the NullPointerException raised for a null cursor when
	 * rawQuery threw.
	 */
	protected void closeCursor(Cursor cursor) {
		try {
			cursor.close();
		} catch (Throwable e) {

		}
	}
}
