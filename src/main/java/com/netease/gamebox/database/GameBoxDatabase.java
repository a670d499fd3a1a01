/*
 * Owns the one SQLite helper for the app's local cache file and creates the answer and comment
 * tables. The single instance is built lazily by getInstance. Its constructor opens a writable
 * connection at once, so table creation or upgrade runs at that moment. The DAO classes reach that
 * connection through getDatabase.
 */
package com.netease.gamebox.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.database.dao.AnswerDao;
import com.netease.gamebox.database.dao.CommentDao;

public class GameBoxDatabase extends SQLiteOpenHelper {
    /**
     * Schema for cached questions: an autoincrement id, the game id, the plain question text used
     * for searching, and the JSON of the whole question.
     */
    public static final String CREATE_ANSWER_TABLE = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY autoincrement, %s VARCHAR,%s VARCHAR, %s VARCHAR)",
            AnswerDao.TAB_ANSWER,
            AnswerDao.KEY_ID,
            AnswerDao.COL_GAME_ID,
            AnswerDao.COL_QUESTION,
            AnswerDao.COL_QUESTION_AND_ANSWER);
    public static final String CREATE_DANMA_TABLE = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY autoincrement, %s VARCHAR,%s VARCHAR)",
            CommentDao.TAB_COMMENT,
            CommentDao.KEY_ID,
            CommentDao.COL_DISCUSS_ID,
            CommentDao.COL_COMMENT);

    private static GameBoxDatabase instance;
    public static synchronized GameBoxDatabase getInstance() {
        if (instance == null) {
            instance = new GameBoxDatabase(GameBoxApplication.getInstance());
        }
        return instance;
    }

    public static void initialize() {
        GameBoxDatabase.getInstance();
    }
    private SQLiteDatabase database;
    public SQLiteDatabase getDatabase() {
        return database;
    }
    private GameBoxDatabase(Context context) {
        // Version 2 of the file: a fresh install goes through onCreate, and a device that still
        // holds version 1 goes through onUpgrade.
        super(context, "gamebox.db", null, 2);
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_ANSWER_TABLE);
        sqLiteDatabase.execSQL(CREATE_DANMA_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Only the step from 1 to 2 adds the comment table, and IF NOT EXISTS makes the statement
        // do nothing when the table is already there.
        if (i == 1 && i1 == 2) {
            sqLiteDatabase.execSQL(CREATE_DANMA_TABLE);
        }
    }
}
