/*
 * Entry point for caching questions and comments. A save wraps a DAO call in a database
 * transaction and records the save time in CacheStore, while reads go straight to the DAOs. Most
 * methods are synchronized on the single instance, so two saves cannot interleave their begin and
 * end transaction calls.
 */
package com.netease.gamebox.database;

import com.netease.gamebox.database.dao.AnswerDao;
import com.netease.gamebox.database.dao.CommentDao;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.data.Discuss;
import com.netease.gamebox.db.data.Question;

import java.util.ArrayList;

public class LocalCacheManager {
    private static LocalCacheManager instance;

    public static synchronized LocalCacheManager getInstance() {
        if (instance == null) {
            instance = new LocalCacheManager();
        }
        return instance;
    }

    private LocalCacheManager() {}

    public synchronized boolean saveQuestions(String gameId, ArrayList<Question> questions) {
        boolean result = false;
        AnswerDao.getInstance().beginTransaction2();
        try {
            result = AnswerDao.getInstance().replaceAnswers(gameId, questions);
            // The transaction commits and the quiz time is stored only when replaceAnswers reports
            // success. Otherwise endTransaction2 rolls back the delete and any rows already
            // inserted.
            if (result) {
                CacheStore.getInstance().saveQuizTime(System.currentTimeMillis(), gameId);
                AnswerDao.getInstance().setTransactionSuccessful2();
            }
        } catch (IllegalStateException e) {
            result = false;
        } finally {
            // Runs on every path out of the try, including an IllegalStateException, so the
            // transaction opened above is closed whatever happens inside.
            AnswerDao.getInstance().endTransaction2();
        }
        return result;
    }

    public synchronized ArrayList<Question> getQuestions(String gameId) {
        return AnswerDao.getInstance().queryAnswers(gameId);
    }

    public synchronized ArrayList<Question> searchQuestions(String gameId, String query) {
        return AnswerDao.getInstance().searchAnswers(gameId, query);
    }

    public synchronized boolean saveComments(String discussId, ArrayList<Discuss.Comment> comments) {
        boolean result = false;
        // Both DAOs use the one connection from GameBoxDatabase, so beginning the transaction here
        // and ending it through CommentDao act on the same transaction.
        AnswerDao.getInstance().beginTransaction2();
        try {
            result = CommentDao.getInstance().replaceComments(discussId, comments);
            if (result) {
                CacheStore.getInstance().saveDanmaTime(System.currentTimeMillis(), discussId);
                CommentDao.getInstance().setTransactionSuccessful2();
            }
        } catch (IllegalStateException e) {
            result = false;
        } finally {
            CommentDao.getInstance().endTransaction2();
        }
        return result;
    }

    public synchronized ArrayList<Discuss.Comment> getComments(String discussId) {
        return CommentDao.getInstance().queryComments(discussId);
    }

    /**
     * Runs outside any transaction and returns true unless the delete throws, even when no rows
     * match.
     */
    public boolean deleteComments(String discussId) {
        return CommentDao.getInstance().deleteByDiscussId(discussId);
    }
}
