/*
 * Caches quotes in the quotes table. insertQuotes replaces the whole table with a new list and
 * getQuotes rebuilds Quote objects from every row. The two update methods change the like or share
 * counter of one quote found by its idQuote. Each method opens the shared connection and closes it
 * in finally.
 */
package com.selvoza.feelic.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.selvoza.feelic.core.entities.Quote;

import java.util.ArrayList;
import java.util.List;

public class QuoteDAO extends DAO {

	private static final String TABLE_NAME = "quotes";
	private Context mContext;

	public QuoteDAO(Context context) {
		super(context);
		mContext = context;
	}

	public boolean insertQuotes(List<Quote> quotes) {
		try {
			openDB();

			// All existing rows are deleted first, so the table holds only the given list. The
			// statements run outside a transaction, so an exception partway through leaves the
			// deletion and earlier inserts in place and the method returns false.
			getDatabase().execSQL("DELETE FROM quotes");

			for (Quote q : quotes) {
				ContentValues values = new ContentValues();

				values.put("idQuote", q.quoteId);
				values.put("author", q.quoteAuthor);
				values.put("content", q.content);
				values.put("shareCount", q.shareCount);
				values.put("likeCount", q.likeCount);
				values.put("isLiked", q.isLiked);

				getDatabase().insert("quotes", null, values);
			}

		} catch (Exception e) {
			Log.e("AgentDAO.insertAgent", "An error occured while inserting agent"
					+ "\nError message: " + e.getMessage());
			return false;
		} finally {
			closeDB();
		}

		return true;
	}

	public List<Quote> getQuotes() {
		Cursor c = null;
		List<Quote> quotes = new ArrayList<Quote>();
		try {
			openDB();

			String selectQuery = "SELECT * FROM " + TABLE_NAME;

			c = getDatabase().rawQuery(selectQuery, null);

			// looping through all rows and adding to list
			if (c.moveToFirst()) {
				do {
					// Columns are read by position 0 to 5, so the table's column order must match
					// this constructor call. isLiked is true only when column 5 holds 1.
					Quote quote = new Quote(c.getString(0), c.getString(1), c.getString(2), c
							.getInt(3), c.getInt(4), c.getInt(5) == 1 ? true : false);

					// adding to quote list
					quotes.add(quote);
				} while (c.moveToNext());
			}

		} catch (Exception e) {
			Log.e("QuoteDAO.getQuotes", "An error occured while getting agent " + "\nError message: "
					+ e.getMessage());
		} finally {
			this.closeCursor(c);
			closeDB();
		}

		// After an error, the returned list holds only the rows read before it, or is empty.
		return quotes;
	}

	public void updateQuoteLike(String quoteId, int currentLikeCount, int isLiked) {
		String where = "idQuote=?";
		try {
			openDB();

			ContentValues values = new ContentValues();

			values.put("likeCount", currentLikeCount);
			values.put("isLiked", isLiked);

			// Updates every row whose idQuote equals quoteId; an unknown id changes nothing and
			// raises no error.
			getDatabase().update("quotes", values, where, new String[] { quoteId });

		} catch (Exception e) {
			Log.e("QuoteDAO.updateQLike", "An error occured while updateQuoteLike "
					+ "\nError message: " + e.getMessage());			
		} finally {
			closeDB();
		}
	}
	public void updateQuoteShare(String quoteId, int currentshareCount) {
		String where = "idQuote=?";
		try {
			openDB();

			ContentValues values = new ContentValues();

			values.put("shareCount", currentshareCount);
			

			getDatabase().update("quotes", values, where, new String[] { quoteId });

		} catch (Exception e) {
			Log.e("QuoteDAO.updateQShare", "An error occured while updateQuoteLike "
					+ "\nError message: " + e.getMessage());			
		} finally {
			closeDB();
		}
	}
}
