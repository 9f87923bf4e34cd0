/*
 * Lazily created singleton that hands table creation to an AddChangesDAO built from the Context
 * given when the instance is made.
 */
package com.selvoza.feelic.database.managers;

import android.content.Context;

import com.selvoza.feelic.database.dao.AddChangesDAO;
import com.selvoza.feelic.database.db.DBHelper;

public class AddChangesManager{

    private  static AddChangesManager mInstance;
    private AddChangesDAO dao ;

    public static AddChangesManager getInstance(Context context) {
        // The cached instance is replaced, with a new DAO, whenever DBHelper.dbHelper is null, so
        // the context passed on that call wins.
        if (mInstance == null || DBHelper.dbHelper == null) {
            mInstance = new AddChangesManager(context);
        }
        return mInstance;
    }

    private AddChangesManager(Context context) {
        dao = new AddChangesDAO(context);
    }

    public void createNewTable( boolean closeDB){
        dao.createNewTable(closeDB);
    }
}
