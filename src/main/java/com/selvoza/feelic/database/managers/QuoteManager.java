/*
 * Singleton front for quote storage: each method passes its arguments to one QuoteDAO and returns
 * that DAO's result unchanged.
 */
package com.selvoza.feelic.database.managers;

import android.content.Context;

import com.selvoza.feelic.core.entities.Quote;
import com.selvoza.feelic.database.dao.QuoteDAO;
import com.selvoza.feelic.database.db.DBHelper;

import java.util.List;

public class QuoteManager {
    private   static QuoteManager mInstance;
    private QuoteDAO dao;

    public static QuoteManager getInstance(Context context) {
        // Rebuilt whenever DBHelper.dbHelper is null, so a later caller's context can replace the
        // earlier DAO.
        if (mInstance == null || DBHelper.dbHelper == null) {
            mInstance = new QuoteManager(context);
        }
        return mInstance;
    }
    private QuoteManager(Context context) {
        dao = new QuoteDAO(context);
  }

    /**
     * An empty or null list is not checked here; the DAO decides the returned boolean.
     */
    public boolean insertQuotes( List<Quote> quoteList ){
        return   dao.insertQuotes(quoteList);
    }

    public List<Quote> getQuotes( ) {
        return   dao.getQuotes();
    }

    /**
     * Counts and flags are stored as the caller supplies them; nothing here adds to or validates
     * them.
     */
    public void updateQuoteShare( String id , int shareCount) {
        dao.updateQuoteShare( id , shareCount );
    }
    public void updateQuoteLike( String id , int likeCount, int isLiked) {
        dao.updateQuoteLike( id ,likeCount ,isLiked);
    }
}
