/*
 * Creates the single-column NEWDAY table through the shared DAO connection. If creation throws,
 * for example because the table already exists, it sets every row's status to 6 and ignores any
 * error from that.
 */
package com.selvoza.feelic.database.dao;

import android.content.Context;
import android.util.Log;

public class AddChangesDAO extends DAO {
	private Context mContext;

	public AddChangesDAO(Context context) {
		super(context);
		mContext = context;
	}

	public void createNewTable(boolean close) {
		try {
			openDB();
			getDatabase().execSQL("CREATE TABLE NEWDAY ( status Number(5,0) )");

		} catch (Exception ex) {
			Log.e("AddDBChangeDAO", "An error occured while creating table"
					+ "\nError message: " + ex.getMessage());
			try {
				getDatabase().execSQL("UPDATE NEWDAY SET status = 6");

			} catch (Exception ex2) {
			}
		} finally {
			if (close)
				closeDB();
		}
	}
}
