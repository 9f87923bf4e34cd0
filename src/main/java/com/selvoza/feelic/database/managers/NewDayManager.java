/*
 * Singleton that reads and writes an integer status through a NewDayDAO and adds no logic of its
 * own.
 */
package com.selvoza.feelic.database.managers;

import android.content.Context;

import com.selvoza.feelic.database.dao.NewDayDAO;
import com.selvoza.feelic.database.db.DBHelper;

public class NewDayManager {

    private static NewDayManager mInstance;
    private NewDayDAO dao;

    public static NewDayManager getInstance(Context context) {
        // A null DBHelper.dbHelper also forces a new instance and DAO built from this call's
        // context, dropping the old ones.
        if (mInstance == null || DBHelper.dbHelper == null) {
            mInstance = new NewDayManager(context);
        }
        return mInstance;
    }

    private NewDayManager(Context context) {
        dao = new NewDayDAO(context);
    }

    /**
     * The status value passes straight through; nothing here checks its range.
     */
    public int getStatus() {
        return dao.getStatus();
    }

    public void setStatus(int status) {
        dao.setStatus(status);
    }
}
