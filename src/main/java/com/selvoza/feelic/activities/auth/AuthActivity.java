/*
 * Runs the sign-in entry screen, which offers Facebook login, links to mail registration and
 * login, and a privacy or terms chooser. A Facebook tap shows a spinner and starts the SDK login.
 * Its result comes back through onActivityResult into the callback registered in onCreate, and a
 * success triggers a Graph request for the profile and friends. The parsed id, gender and friend
 * ids go to LoginServiceImpl.loginWithFacebook. On success the user is stored in Preferences and
 * HomeActivity opens; a 401 opens RegisterFbActivity with the profile data. Every step shares one
 * ProgressDialog field, which only the two spinner helpers replace or cancel.
 */
package com.selvoza.feelic.activities.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.activities.home.activities.about.PrivacyActivity;
import com.selvoza.feelic.activities.home.activities.about.TermsActivity;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends Activity {

    /**
     * Collects login results from the SDK, but only receives them because onActivityResult
     * forwards every result to it.
     */
    private CallbackManager callbackManager;
    /**
     * Holds the friend ids from the latest Graph response. The 401 branch of the login callback
     * reads them again, so they must be filled before that callback runs.
     */
    ArrayList<String> friends = new ArrayList<String>();
    LinearLayout fbButton, googleButton, mailButton, connectButton;
    TextView feelicText, termsButton;
    /**
     * The only spinner. It is null until the first start, and afterwards always holds the last
     * dialog shown, even once cancelled.
     */
    ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK has to be initialised before the CallbackManager and LoginManager below are
        // used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // Registered once per onCreate. Success moves on to the Graph request; cancel and error
        // only drop the spinner, and error also asks the user to check the connection.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.e("Success", "Login");
                doRequest();
            }

            @Override
            public void onCancel() {
                stopSpinnerActivity();
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e("AuthActivity", "error: " + exception.getMessage());
                stopSpinnerActivity();
                Toast.makeText(AuthActivity.this, getString(R.string.please_check_internet), Toast.LENGTH_LONG).show();

            }
        });

        setContentView(R.layout.auth_activity);

        //init button objects
        fbButton = (LinearLayout) findViewById(R.id.register_fb_btn);
        googleButton = (LinearLayout) findViewById(R.id.register_google_btn);
        mailButton = (LinearLayout) findViewById(R.id.register_mail_btn);
        termsButton = (TextView) findViewById(R.id.policy_terms_btn);
        feelicText = (TextView) findViewById(R.id.feelicText);

        //init font
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/bauhaus_93.ttf");
        feelicText.setTypeface(font);

        connectButton = (LinearLayout) findViewById(R.id.conect);

        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The spinner is shown before the login screen opens and stays until the callback
                // or onStop cancels it.
                startSpinnerActivity();

                // The read permissions cover the public profile and the friend list that doRequest
                // later asks the Graph API for.
                LoginManager.getInstance().logInWithReadPermissions(AuthActivity.this, Arrays.asList("public_profile", "user_friends"));
            }
        });

        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Captured so the anonymous listeners below can build intents with this activity as
        // context.
        final Activity activity = this;

        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, RegisterMailActivity.class);
                startActivity(intent);
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, LogInActivity.class);
                startActivity(intent);
            }
        });

        termsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String[] items = getResources().getStringArray(R.array.select_privacy_or_terms);

                AlertDialog.Builder builder = new AlertDialog.Builder(AuthActivity.this)
                        .setTitle(R.string.auth_select_terms).setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 of the string array opens the privacy page; every other
                                // index opens the terms page.
                                if (which == 0) {
                                    Intent i = new Intent(AuthActivity.this, PrivacyActivity.class);
                                    startActivity(i);
                                }
                                else {
                                    Intent i = new Intent(AuthActivity.this, TermsActivity.class);
                                    startActivity(i);
                                }
                                // Closes the chooser once a page has been launched.
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(true);
                alert.show();
            }
        });

        Utils.sendScreen(AuthActivity.this, Utils.AUTHENTIFICATION_SCREEN);
    }

    /**
     * Cancels any dialog still showing before creating a new one. The Facebook flow calls this
     * twice, once on the tap and again in doRequest, and this step keeps the spinners from
     * stacking.
     */
    private void startSpinnerActivity() {

        if (dialog != null) dialog.cancel();

        dialog = ProgressDialog.show(this, "",
                "Loading. Please wait...", true);
    }

    /**
     * Does nothing before the first start. The field is kept afterwards, so later calls cancel the
     * same dialog again.
     */
    private void stopSpinnerActivity() {

        if (dialog != null) dialog.cancel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this hand-off the Facebook login result never reaches the registered callback,
        // and the spinner would stay up.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void doRequest() {
        startSpinnerActivity();
        // Asks the Graph API for the current user with the token the login just produced. The
        // callback runs later, so this method returns straight away with the spinner showing.
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // A null response is reported as a connection problem. A response that carries no
                // JSON object only stops the spinner.
                if (response != null) {
                    if (object == null) {
                        Log.e("TAG", "object null");
                        stopSpinnerActivity();
                    } else {

                        // Declared outside the try so that whatever was parsed before a failure is
                        // still available below.
                        String urlPic = null, usId = null, nm = null, gdr = null;

                        // getJSONObject and getString throw on a missing key, so parsing stops
                        // there. Values read earlier are kept and later ones stay null, and the
                        // friend list is left as it was if the throw comes before clear. Login is
                        // still attempted with these values.
                        try {

                            urlPic = object.getJSONObject("picture").getJSONObject("data").getString("url");
                            usId = object.getString("id");
                            nm = object.getString("name");
                            gdr = object.getString("gender");
                            JSONArray friendsData = object.getJSONObject("friends").getJSONArray("data");
                            // Emptied first so ids from an earlier request do not mix with this
                            // one.
                            friends.clear();
                            for (int i = 0; i < friendsData.length(); i++)
                                friends.add(friendsData.getJSONObject(i).getString("id"));
                        } catch (JSONException e) {
                            Log.e("AUTHACTIVITY", "error JSON....");
                        }

                        // Final copies let the anonymous callback capture values that the try
                        // block reassigned.
                        final String urlPicture = urlPic;
                        final String userId = usId;
                        final String name = nm;
                        final String gender = gdr;

                        final CallbackService<User> callback = new CallbackService<User>() {
                            @Override
                            public void successResponse(User res) {

                                // The user is kept both for the session and in stored preferences,
                                // with its id, password and gender.
                                Preferences.getInstance().setConnectedUser(res);
                                Preferences.getInstance().setDefaultUser(AuthActivity.this, res.userId, res.password, res.gender);
                                Intent intent = new Intent(AuthActivity.this, HomeActivity.class);
                                startActivity(intent);
                                // Finishing removes this screen, so pressing back in HomeActivity
                                // does not return to sign-in.
                                finish();
                                stopSpinnerActivity();
                            }

                            @Override
                            public void failureResponse(int code) {
                                // A 401 opens Facebook registration prefilled with the profile and
                                // the friend ids. Any other code only drops the spinner, and the
                                // user stays on this screen.
                                if (code == 401) {
                                    Intent intent = new Intent(AuthActivity.this, RegisterFbActivity.class);
                                    intent.putExtra("fbId", userId);
                                    intent.putExtra("fbname", name);
                                    intent.putExtra("fbgender", gender);
                                    intent.putExtra("fbpicture", urlPicture);
                                    intent.putExtra("friends", friends);
                                    startActivity(intent);
                                    stopSpinnerActivity();
                                } else stopSpinnerActivity();
                            }
                        };

                        LoginServiceImpl.loginWithFacebook(userId, friends, gender, callback);
                    }

                } else {
                    Toast.makeText(AuthActivity.this, getString(R.string.please_check_internet), Toast.LENGTH_LONG).show();
                    stopSpinnerActivity();
                }
            }
        });
        Bundle parameters = new Bundle();
        // Requests a 100 by 100 picture and the friend list along with id, name and gender,
        // matching the keys parsed above.
        parameters.putString("fields", "id,name,gender,picture.width(100).height(100),friends");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Cancels the spinner whenever the screen stops, for example after HomeActivity or
     * RegisterFbActivity opens on top.
     */
    @Override
    protected void onStop(){
        super.onStop();
        stopSpinnerActivity();
    }

}
