/*
 * Shares one writable database, opened through an asset-backed SQLiteAssetHelper, among all DAOs.
 * A static counter tracks borrowers: getDatabase opens the database on the first borrow and
 * closeDatabase closes it when the last borrower returns it. createInstance must run first, since
 * getDatabase uses the singleton.
 */
package com.selvoza.feelic.database.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DBHelper extends SQLiteAssetHelper {

	public static final String DATABASE_NAME = "feelic.db";
	public static int DATABASE_VERSION = 4;

	private static SQLiteDatabase database;
	private static AtomicInteger mOpenCounter = new AtomicInteger();
	public static DBHelper dbHelper;
	private Context mContext;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	public static synchronized DBHelper createInstance(Context context) {
		if (dbHelper != null) {
			return dbHelper;
		} else {
			DBHelper helper = new DBHelper(context);
			dbHelper = helper;
			return helper;
		}
	}

	public static synchronized SQLiteDatabase getDatabase() {
		// Example: two DAOs open, so the counter is 2. The first close drops it to 1 and the
		// database stays open; the second drops it to 0 and closes it.
		if (mOpenCounter.incrementAndGet() == 1) {
			database = dbHelper.getWritableDatabase();
		}
		return database;
	}

	public static synchronized void closeDatabase() {
		if (mOpenCounter.decrementAndGet() == 0) {
			// Closing database
			if (database != null && database.isOpen())
				database.close();
		}
	}

	/**
	 * Closes the database and helper no matter how many borrowers remain, and resets the counter
	 * to 0.
	 */
	public static synchronized void closeHelper() {
		if (database != null && database.isOpen())
			database.close();
		mOpenCounter.set(0);

		if (dbHelper != null) {
			dbHelper.close();
		}
	}

}
