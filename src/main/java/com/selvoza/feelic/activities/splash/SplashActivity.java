/*
 * Decides at startup where the user goes next. If a stored default user exists, it logs in again
 * with that user's id and password. On success it saves the returned user as the connected user
 * and opens the home screen, passing on any notification extras. With no stored user it opens the
 * authentication screen. A failed login swaps the spinner for a reconnect box: its retry button
 * calls connect again, and its back-to-login link opens authentication.
 */
package com.selvoza.feelic.activities.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.auth.AuthActivity;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;

public class SplashActivity extends Activity {

    RelativeLayout reconnectBox ;
    ProgressBar progressWheel ;
    Button retryButton ;
    TextView backLogin ;

    //***********************************************************************
    //                          Lifecycle
    //**********************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        // Views must be bound before initListeners and connect run, because both dereference these
        // fields at once.
        bindViews();
        initListeners();
        Utils.clearNotificationsMessages(this);
        connect();
    }

    private void connect() {
        // Each attempt resets the screen to its loading state, so a retry from the failure view
        // hides the reconnect box and the login link again.
        reconnectBox.setVisibility(View.GONE);
        backLogin.setVisibility(View.GONE);
        progressWheel.setVisibility(View.VISIBLE);
        Preferences.getInstance();
        User u = Preferences.getDefaultUser(this) ;
        // A null default user means nothing is stored to log in with, so the login call is
        // skipped.
        if(u!=null) {
            LoginServiceImpl.loginById(u.userId, u.password, new CallbackService<User>() {
                @Override
                public void successResponse(User res) {
                    Preferences.getInstance().setConnectedUser(res);
                    Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                    checkFromNotification(intent);
                    // NEW_TASK combined with CLEAR_TASK starts home in a fresh task and drops this
                    // splash from the back stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

                @Override
                public void failureResponse(int status) {
                    reconnectBox.setVisibility(View.VISIBLE);
                    backLogin.setVisibility(View.VISIBLE);
                    progressWheel.setVisibility(View.GONE);
                }
            });
        }else {
            startAuthActivity() ;
        }
    }

    /**
     * Shared by the no-user path and the back-to-login link; the flags clear the task so back does
     * not return to the splash.
     */
    private void startAuthActivity() {
        Intent intent = new Intent(SplashActivity.this, AuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        progressWheel.setVisibility(View.GONE);
    }

    private void bindViews(){
        reconnectBox = (RelativeLayout) findViewById(R.id.reconnect_box) ;
        progressWheel = (ProgressBar) findViewById(R.id.progress_bar) ;
        retryButton = (Button) findViewById(R.id.retry) ;
        backLogin = (TextView) findViewById(R.id.back_to_login) ;
    }

    private void initListeners(){
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });
        backLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAuthActivity();
            }
        });
    }

    // Forwards the notification extras this activity was started with
    private void checkFromNotification(Intent i ){
        // notifAction is forwarded only together with notifType; an intent with notifAction alone
        // passes nothing, and one with notifType alone passes only notifType.
        if(this.getIntent().getStringExtra("notifType")!=null
                &&this.getIntent().getStringExtra("notifAction")!=null) {
            i.putExtra("notifType",
                    this.getIntent().getStringExtra("notifType"));
            i.putExtra("notifAction",
                    this.getIntent().getStringExtra("notifAction"));
        }else
            if(this.getIntent().getStringExtra("notifType")!=null) {
                i.putExtra("notifType",
                        this.getIntent().getStringExtra("notifType"));
            }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the spinner whenever the activity leaves the foreground, for example after
        // launching another screen.
        if(progressWheel!=null){
            progressWheel.setVisibility(View.GONE);
        }
    }
}
