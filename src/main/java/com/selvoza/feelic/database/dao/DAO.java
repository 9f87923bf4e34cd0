/*
 * Base for the DAOs. The constructor makes sure the DBHelper singleton exists, and openDB and
 * closeDB borrow and return its reference-counted database, so each openDB must be matched by
 * exactly one closeDB.
 */
package com.selvoza.feelic.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selvoza.feelic.database.db.DBHelper;

public class DAO {
	// Database fields
	private SQLiteDatabase database;

	public DAO(Context context) {
		DBHelper.createInstance(context);
	}

	public void openDB() throws SQLException {
		this.database = DBHelper.getDatabase();
	}

	public void closeDB() {
		// A DAO that never opened, or whose connection is already closed, does not touch the
		// shared counter.
		if ((database != null) && database.isOpen()) {
			DBHelper.closeDatabase();
		}
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	protected void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

}
