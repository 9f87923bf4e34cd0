/*
 * Signs a user in with a pseudo and password. Typing in either field decides again whether the
 * sign-in button is enabled. A tap validates both fields, copies them into username and password,
 * shows a spinner and calls LoginServiceImpl.loginWithPseudo. Success stores the user in
 * Preferences and starts HomeActivity as the only task, while each failure shows a toast chosen by
 * status code. The forgotten-password link opens RecoverPasswordActivity for a result that can
 * prefill the user field.
 */
package com.selvoza.feelic.activities.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Common;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;

public class LogInActivity extends Activity {

    RelativeLayout mainView;

    ImageButton backButton;
    Button signButton;
    EditText userField;
    EditText passwordField;
    TextView forgetPassword;

    /**
     * Filled only by checkInputs once both fields pass, and read by the sign-in call right after.
     */
    String username;
    String password;
    ProgressDialog dialog;

    View.OnClickListener backActionListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    View.OnClickListener signActionListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // A failed check has already shown a toast and leaves the spinner off, so nothing is
            // sent.
            if (checkInputs()) {

                startSpinnerActivity();

                final CallbackService<User> callback =
                        new CallbackService<User>() {
                            @Override
                            public void successResponse(User res) {
                                Preferences.getInstance().setConnectedUser(res);
                                Preferences.getInstance().setDefaultUser(LogInActivity.this, res.userId, res.password, res.gender);
                                Intent intent = new Intent(LogInActivity.this, HomeActivity.class);
                                // Clearing the task makes HomeActivity the only screen, so back
                                // cannot return to login.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                stopSpinnerActivity();
                            }

                            @Override
                            public void failureResponse(int code) {
                                // A 401 is reported as refused credentials; every other code is
                                // reported as a connection problem.
                                if (code == 401) {
                                    Toast.makeText(LogInActivity.this, getString(R.string.access_denied), Toast.LENGTH_LONG).show();
                                    stopSpinnerActivity();
                                } else {
                                    Toast.makeText(LogInActivity.this, getString(R.string.please_check_internet), Toast.LENGTH_LONG).show();
                                    stopSpinnerActivity();
                                }
                            }
                        };
                LoginServiceImpl.loginWithPseudo(username, password, callback);
            }
        }
    };

    View.OnClickListener forgetPasswordListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(LogInActivity.this, RecoverPasswordActivity.class);
            // Request code 1 is the one onActivityResult matches to read a recovered username.
            startActivityForResult(intent, 1);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auth_login_activity);

        mainView = (RelativeLayout) findViewById(R.id.mainView);

        backButton = (ImageButton) findViewById(R.id.back_button);
        signButton = (Button) findViewById(R.id.signin_button);
        userField = (EditText) findViewById(R.id.userField);
        passwordField = (EditText) findViewById(R.id.passField);
        forgetPassword = (TextView) findViewById(R.id.forget_password_text);

        backButton.setOnClickListener(backActionListener);
        signButton.setOnClickListener(signActionListener);
        forgetPassword.setOnClickListener(forgetPasswordListener);

        initTextListeners();

        Utils.sendScreen(LogInActivity.this, Utils.LOGIN_SCREEN);

        // Slides this screen in; onBackPressed plays the reverse pair of animations when leaving.
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
    }

    private void startSpinnerActivity() {

        // Any previous dialog is cancelled first, so a second tap does not leave an older spinner
        // showing.
        if (dialog != null) dialog.cancel();

        dialog = ProgressDialog.show(this, "", getString(R.string.loading_msg), true);
    }

    private void stopSpinnerActivity() {

        if (dialog != null) dialog.cancel();
    }

    /**
     * Returns true only when Common.checkInput reports neither field as empty. The first empty
     * field gets focus and the same toast, and the user field is checked before the password
     * field.
     */
    private boolean checkInputs() {

        boolean checkOk = false;

        if (Common.checkInput(userField.getText().toString(), Common.EMPTY_PATTERN)) {
            userField.requestFocus();
            Toast toast = Toast.makeText(this, getResources().getString(R.string.empty_fields), Toast.LENGTH_LONG);
            toast.show();
        } else if (Common.checkInput(passwordField.getText().toString(), Common.EMPTY_PATTERN)) {
            passwordField.requestFocus();
            Toast toast = Toast.makeText(this, getResources().getString(R.string.empty_fields), Toast.LENGTH_LONG);
            toast.show();
        } else {
            checkOk = true;
            // The username is lowercased, so "Alice" is sent as "alice". The password is sent
            // exactly as typed.
            username = userField.getText().toString().toLowerCase();
            password = passwordField.getText().toString();
        }
        return checkOk;
    }

    /**
     * Both fields get the same watcher: after any edit, the button state is recomputed from the
     * two current texts.
     */
    private void initTextListeners() {

        userField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkAllFields();
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkAllFields();
            }
        });
    }

    private void checkAllFields() {

        // Example: user "bob" with an empty password leaves the button disabled and light. Typing
        // one password character enables it in bold.
        if (!TextUtils.isEmpty(userField.getText()) && !TextUtils.isEmpty(passwordField.getText())) {
            signButton.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            signButton.setEnabled(true);
        } else {
            signButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            signButton.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results from RecoverPasswordActivity are handled. When the recoverusername extra is
        // absent, as after recovering by email, the field is left as it was.
        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {
                String recoverUsername = data.getStringExtra("recoverusername");

                if (recoverUsername != null) {
                    userField.setText(recoverUsername);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the spinner when the screen stops, which also covers the move to HomeActivity
        // on success.
        stopSpinnerActivity();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Runs after super.onBackPressed finishes the screen, so these animations apply to that
        // exit.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
}
