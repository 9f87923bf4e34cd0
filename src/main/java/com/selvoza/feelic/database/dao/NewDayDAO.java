/*
 * Stores one integer status in the NEWDAY table. setStatus replaces the table's contents with a
 * single row and getStatus reads it back, each opening and closing the shared connection on every
 * call.
 */
package com.selvoza.feelic.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

public class NewDayDAO extends DAO {
	private static final String TABLE_NAME = "NEWDAY";
	private Context mContext;

	public NewDayDAO(Context context) {
		super(context);
		mContext = context;
	}

	public int getStatus() {
		String query = "SELECT * FROM " + TABLE_NAME;
		Cursor cursor = null;
		int value = 0;
		try {
			this.openDB();
			cursor = this.getDatabase().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				// Reads the first column of the first row; an empty table or any error leaves the
				// default 0.
				value = cursor.getInt(0);
			}

		} catch (Exception ex) {
			Log.e("NEWDAY.getStatus",
					"An error occured while getting agent " + "\nError message: " + ex.getMessage());
		} finally {
			this.closeCursor(cursor);
			this.closeDB();
		}
		return value;
	}

	public void setStatus(int status) {
		try {
			this.openDB();
			// Clearing before inserting keeps the table at no more than one row, so getStatus
			// reads the value written last.
			getDatabase().execSQL("DELETE FROM " + TABLE_NAME);
			ContentValues values = new ContentValues();
			values.put("status", status);
			this.getDatabase().insert(TABLE_NAME, null, values);
		} catch (Exception ex) {
			Log.e("NewDayDAO.setStatus",
					"An error occured while inserting agent" + "\nError message: " + ex.getMessage());
		} finally {
			closeDB();
		}
	}
}
