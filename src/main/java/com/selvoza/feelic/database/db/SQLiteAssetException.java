/*
 * SQLiteException subclass with one constructor that takes no message and one that takes a
 * message.
 */
package com.selvoza.feelic.database.db;

import android.database.sqlite.SQLiteException;

public class SQLiteAssetException extends SQLiteException {

	public SQLiteAssetException() {}
	
	public SQLiteAssetException(String error) {
		super(error);
	}
	
}
