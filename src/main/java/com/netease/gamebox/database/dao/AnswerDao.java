/*
 * Stores each question of a game as a row holding the game id, the plain question text and the
 * full Gson JSON, and turns rows back into Question objects. replaceAnswers deletes a game's rows
 * and then inserts the new list one row at a time. Reads return an empty list when nothing matches
 * and null when anything throws.
 */
package com.netease.gamebox.database.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.netease.gamebox.db.data.Question;

import java.util.ArrayList;

public class AnswerDao extends BaseDao {
    public static final String TAB_ANSWER = "local_answer";
    public static final String KEY_ID = "id";
    public static final String COL_GAME_ID = "gameId";
    public static final String COL_QUESTION_AND_ANSWER = "question_and_answer";

    /**
     * Keeps question.q in its own column so searchAnswers can match it with LIKE without parsing
     * any JSON.
     */
    public static final String COL_QUESTION = "question";


    public static AnswerDao instance;

    public static synchronized AnswerDao getInstance() {
        if (instance == null) {
            instance = new AnswerDao();
        }
        return instance;
    }

    private AnswerDao() {
        super();
    }

    public ArrayList<Question> queryAnswers(String gameId) {
        ArrayList<Question> questions = new ArrayList<>();
        String sql = "SELECT * FROM " + TAB_ANSWER + " WHERE " + COL_GAME_ID + " = ?";
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, new String[] {String.valueOf(gameId)});
            while (cursor.moveToNext()) {
                // Only the JSON column is read back; the id and question columns play no part in
                // rebuilding a Question.
                String q_json = cursor.getString(cursor.getColumnIndex(COL_QUESTION_AND_ANSWER));
                Question question = new Gson().fromJson(q_json, Question.class);
                questions.add(question);
            }
            return questions;
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        // Reached only after a throw, so callers get null for an error and an empty list when no
        // rows match.
        return null;
    }

    public ArrayList<Question> searchAnswers(String gameId, String query) {
        Cursor cursor = null;
        ArrayList<Question> questions = new ArrayList<>();
        try {
            String sql = "SELECT * FROM " + TAB_ANSWER + " WHERE "
                    + COL_GAME_ID + " = ?"
                    + " AND " + COL_QUESTION + " LIKE ?";
            // The query is wrapped in % on both sides, so "boss" matches any question that
            // contains boss. A % or _ inside the query also acts as a LIKE wildcard.
            cursor = getDatabase().rawQuery(sql, new String[] {String.valueOf(gameId), "%" + query + "%"});
            while (cursor.moveToNext()) {
                String q_json = cursor.getString(cursor.getColumnIndex(COL_QUESTION_AND_ANSWER));
                Question question = new Gson().fromJson(q_json, Question.class);
                questions.add(question);
            }
            return questions;
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    public boolean replaceAnswers(String gameId, ArrayList<Question> answers) {
        boolean result = false;
        try {
            // Removes the game's earlier rows first, so they don't remain next to the new list.
            getDatabase().delete(TAB_ANSWER, String.format("%s=?", COL_GAME_ID), new String[] {gameId});
            // A false from insertAnswer is not checked: result becomes true once the loop finishes
            // without a throw.
            for (Question q : answers) {
                insertAnswer(gameId, q);
            }
            result = true;
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return result;
    }

    public boolean insertAnswer(String gameId, Question question) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put(COL_GAME_ID, gameId);
            values.put(COL_QUESTION_AND_ANSWER, new Gson().toJson(question));
            values.put(COL_QUESTION, question.q);
            long this_id = getDatabase().insert(TAB_ANSWER, null, values);
            // insert reports failure by returning -1 instead of throwing, and that value maps to
            // false here.
            if (this_id != -1) {
                result = true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return result;
    }
}
