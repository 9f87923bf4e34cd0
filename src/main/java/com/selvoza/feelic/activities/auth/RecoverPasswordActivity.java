/*
 * Asks for an email or pseudo and calls LoginServiceImpl.recoverPassword with the text and its
 * detected type. checkInputs decides the type and, as a side effect, fills input and username, and
 * the sign-in listener relies on those fields being set by it. On success the screen finishes with
 * RESULT_OK. For a pseudo only, it also returns the pseudo as the recoverusername extra, which
 * LogInActivity puts back in its user field.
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
import android.widget.Toast;

import com.selvoza.feelic.R;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Common;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;

public class RecoverPasswordActivity extends Activity {

    RelativeLayout mainView;

    ImageButton backButton;
    Button signButton;
    EditText userField;

    /**
     * The text sent to the server, set by checkInputs for either type.
     */
    String input;
    /**
     * Set only for a pseudo and cleared for an email, so only a pseudo is handed back to the login
     * screen.
     */
    String username;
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

            // A null type means the field was empty and a toast was already shown, so no request
            // is made.
            if (checkInputs() != null) {

                startSpinnerActivity();

                final CallbackService<User> callback =
                        new CallbackService<User>() {
                            @Override
                            public void successResponse(User res) {

                                Intent returnIntent = new Intent();
                                // Example: text matching EMAIL_PATTERN leaves username null, and
                                // the result carries no extra. A non-matching text such as "jean"
                                // returns "jean".
                                if (username != null) {

                                    returnIntent.putExtra("recoverusername", username);
                                }
                                // RESULT_OK is set even without the extra, so the login screen has
                                // to check whether the extra is present.
                                setResult(RESULT_OK, returnIntent);
                                finish();
                                stopSpinnerActivity();
                            }

                            @Override
                            public void failureResponse(int code) {

                                stopSpinnerActivity();
                                // 0 means no answer reached the app; any other code is the server's refusal.
                                Toast.makeText(RecoverPasswordActivity.this, getString(code == 0 ? R.string.please_check_internet : R.string.recover_password_failed), Toast.LENGTH_LONG).show();
                            }
                        };
                // Arguments run left to right, so input is read before checkInputs runs a second
                // time. That second call reads the same field again and yields the same type as
                // the check above.
                LoginServiceImpl.recoverPassword(input, checkInputs(), callback);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auth_recover_password_activity);

        mainView = (RelativeLayout) findViewById(R.id.mainView);

        backButton = (ImageButton) findViewById(R.id.back_button);
        signButton = (Button) findViewById(R.id.signin_button);
        userField = (EditText) findViewById(R.id.userField);

        backButton.setOnClickListener(backActionListener);
        signButton.setOnClickListener(signActionListener);

        initTextListeners();

        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
    }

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
    }

    /**
     * The button is enabled whenever the field has any text; the type is only decided on tap.
     */
    private void checkAllFields() {

        if (!TextUtils.isEmpty(userField.getText())) {
            signButton.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            signButton.setEnabled(true);
        } else {
            signButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            signButton.setEnabled(false);
        }
    }

    private void startSpinnerActivity() {

        if (dialog != null) dialog.cancel();

        dialog = ProgressDialog.show(this, "", this.getString(R.string.loading_msg), true);
    }

    private void stopSpinnerActivity() {

        if (dialog != null) dialog.cancel();
    }

    /**
     * Email is tried first, so text matching EMAIL_PATTERN is always sent as "email". Any other
     * non-empty text becomes "pseudo". Empty text returns null after focusing the field and
     * showing a toast.
     */
    private String checkInputs() {

        String type = null;

        if (Common.checkInput(userField.getText().toString(), Common.EMAIL_PATTERN)) {
            type = "email";
            input = userField.getText().toString();
            username = null;
        }
        else if (!TextUtils.isEmpty(userField.getText())) {
            type = "pseudo";
            input = userField.getText().toString();
            username = userField.getText().toString();
        } else {
            userField.requestFocus();
            Toast toast = Toast.makeText(this, getResources().getString(R.string.empty_fields), Toast.LENGTH_LONG);
            toast.show();
        }

        return type;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Keeps a spinner from outliving the screen, including after finish on success.
        stopSpinnerActivity();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);

    }
}
