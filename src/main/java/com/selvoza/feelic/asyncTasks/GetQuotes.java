/*
 * Loads quotes in the background for the connected user, in the language stored as the local
 * language. When the request succeeds, it stores a non-empty list in the local quote store and
 * resets the saved pager position to 0. A failed request is ignored.
 */
package com.selvoza.feelic.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selvoza.feelic.core.entities.Quote;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.QuoteServiceImpl;
import com.selvoza.feelic.database.managers.QuoteManager;

import java.util.List;

public class GetQuotes extends AsyncTask<Object, Void, Void>{

    private Context mContext ;

    public GetQuotes(Context c){
        this.mContext = c ;
    }

    @Override
    protected Void doInBackground(Object... params) {
        // Requires a connected user to be stored, since its id and password are read straight
        // away.
        User cUser = Preferences.getInstance().getConnectedUser(mContext) ;
        QuoteServiceImpl.getQuotes(cUser.userId,
                cUser.password, Preferences.getLocalLanguage(mContext),
                new CallbackService<List<Quote>>() {
            @Override
            public void successResponse(List<Quote> res) {
                Log.e("res.size()", "" + res.size());
                List<Quote> quotes = res ;
                // An empty result skips the insert, but the pager position below is still reset to
                // 0.
                if(quotes.size() !=0 ) {
                    QuoteManager.getInstance(mContext).insertQuotes(quotes);
                }
                Preferences.setPagerQuotePosition(mContext, 0);
            }

            @Override
            public void failureResponse(int status) {

            }
        });
        return null;
    }
}
