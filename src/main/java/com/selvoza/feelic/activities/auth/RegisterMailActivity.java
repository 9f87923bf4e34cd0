/*
 * Registers a new account by email in two steps: it collects an email, a username and a password,
 * checks them locally, then asks the login service whether the username is free before moving on.
 * Text watchers on the three fields reset their colour and enable the sign button only while all
 * three are non-empty. On a click, checkInputs validates the fields against the patterns in Common
 * and stores the accepted values, which the service callback later forwards to
 * RegisterMailSuiteActivity. A single progress dialog field is shared by the sign flow and onStop
 * through the start and stop spinner helpers.
 */
package com.selvoza.feelic.activities.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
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
import com.selvoza.feelic.core.preferences.Common;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;

/**
 * The Activity class that manages the registration with email.
 *
 */
public class RegisterMailActivity extends Activity {

    /**
     * The view layout.
     * 
     */
    RelativeLayout mainView;
    
    /**
     * The back image button.
     * 
     */
    ImageButton backButton;

    /**
     * The button for validating the registration.
     * 
     */
    Button signButton;
    
    /**
     * The progress dialog to indicate an action.
     * 
     */
    ProgressDialog dialog;
    
    /**
     * The username field.
     * 
     */
    EditText userField;
    
    /**
     * The password field.
     * 
     */
    EditText passwordField;
    
    /**
     * The email field.
     * 
     */
    EditText emailField;
    
    /**
     * The registration information.
     * 
     */
    String email;
    /**
     * Set only by checkInputs once every check passes, and read later by the service callback, so
     * these hold the last validated values rather than the live text of the fields.
     */
    String username;
    String password;
    
    View.OnClickListener backActionListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
        
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be inflated before the findViewById calls below, otherwise they would
        // return null.
        setContentView(R.layout.auth_mail_activity);
        
        // The views.
        this.mainView = (RelativeLayout) findViewById(R.id.mainView);
        this.backButton = (ImageButton) findViewById(R.id.back_button);
        this.signButton = (Button) findViewById(R.id.signin_button);
        this.userField = (EditText) findViewById(R.id.userField);
        this.passwordField = (EditText) findViewById(R.id.passField);
        this.emailField = (EditText) findViewById(R.id.mailField);
        this.backButton.setOnClickListener(backActionListener);
        this.signButton.setOnClickListener(signActionListener);
        
        // The listener for the text fields.
        this.initTextListeners();
        
        Utils.sendScreen(this, Utils.REGISTER_MAIL_SCREEN);
        
        // The translation animation.
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
    }
    
    /**
     * Start the loading activity of the application.
     * 
     */
    private void startSpinnerActivity() {
        // Cancelling any earlier dialog first keeps repeated clicks from stacking dialogs, since
        // the field only keeps a reference to the newest one.
        if(this.dialog != null) {
            this.dialog.cancel();
        }
        
        this.dialog = ProgressDialog.show(this, "", getString(R.string.loading_msg), true);
    }
    
    /**
     * Stop the loading activity of the application.
     * 
     */
    private void stopSpinnerActivity() {
        // The field is never cleared after cancelling, so the null check only matters before the
        // first spinner is shown, for example when onStop runs without a sign attempt.
        if(this.dialog != null) {
            this.dialog.cancel();
        }
    }
    
    /**
     * Checks the inputs fields correctness.
     * 
     * @return True if the inputs match the correct pattern, else false.
     */
    private boolean checkInputs() {
        // The checks run in the order email, username, password, and only the first failure is
        // reported; with a bad email and a bad password, only the email turns red, gets focus and
        // shows a toast.
        boolean checksValid = false;
        
        if(!Common.checkInput(this.emailField.getText().toString(), Common.EMAIL_PATTERN)) {
            checkFieldsColor(0, true);
            this.emailField.requestFocus();
            Toast toast = Toast.makeText(this, getString(R.string.email_not_correct), Toast.LENGTH_LONG);
            toast.show();
            
        } else if(!Common.checkInput(this.userField.getText().toString(), Common.USERNAME_PATTERN)) {
            checkFieldsColor(1, true);
            this.userField.requestFocus();
            Toast toast = Toast.makeText(this, getString(R.string.username_not_correct), Toast.LENGTH_LONG);
            toast.show();
            
        } else if(!Common.checkInput(this.passwordField.getText().toString(), Common.PASSWORD_PATTERN)) {
            checkFieldsColor(2, true);
            this.passwordField.requestFocus();
            Toast toast = Toast.makeText(this, getString(R.string.password_not_correct), Toast.LENGTH_LONG);
            toast.show();
            
        } else {
            // The values are copied only on this branch, so a failed check leaves the previously
            // stored values unchanged.
            this.username = this.userField.getText().toString();
            this.password = this.passwordField.getText().toString();
            this.email = this.emailField.getText().toString();
            
            checksValid = true;
        }
        
        return checksValid;
    }
    
    @Override
    protected void onStop() {
        // The dialog is cancelled whenever the screen stops being visible, which includes the
        // moment the next registration screen opens after a successful check.
        super.onStop();
        
        // Stop the possible already running progress dialog.
        this.stopSpinnerActivity();
    }
    
    View.OnClickListener signActionListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // The spinner and the network call start only after local validation passes, so input
            // rejected by the patterns never reaches the service.
            if(checkInputs()) {
                startSpinnerActivity();
                
                // We check the validation of the username.
                LoginServiceImpl.checkRegisterWithEmail(username, new CallbackService<String>() {

                    @Override
                    public void successResponse(String res) {
                        // The three validated values travel as intent extras, and finish is not
                        // called, so this screen stays on the back stack beneath the next one.
                        Intent mailIntent = new Intent(RegisterMailActivity.this, RegisterMailSuiteActivity.class);
                        mailIntent.putExtra("email", email);
                        mailIntent.putExtra("username", username);
                        mailIntent.putExtra("password", password);
                        startActivity(mailIntent);
                        stopSpinnerActivity();
                    }

                    @Override
                    public void failureResponse(int code) {
                        // if the username exist
                        if(code == 401){
                            checkFieldsColor(1, true);
                            Toast.makeText(RegisterMailActivity.this, getString(R.string.username_already_exist), Toast.LENGTH_LONG).show();
                            stopSpinnerActivity();
                        } else{
                            Toast.makeText(RegisterMailActivity.this, getString(R.string.please_check_internet), Toast.LENGTH_LONG).show();
                            stopSpinnerActivity();
                        }
                    }
                });
            }
        }
    };
    
    /**
     * Add listeners to text fields to manage the displaying and the color of it.
     * 
     */
    private void initTextListeners() {
        // Each watcher resets its own field to black as the user edits, clearing any red left by
        // checkInputs or by a 401, and then re-evaluates the sign button.
        this.emailField.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing...
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing...
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                checkFieldsColor(0, false);
                checkAllFields();
            }
        });

        this.userField.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing...
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing...
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                checkFieldsColor(1, false);
                checkAllFields();
            }
        });
        
        this.passwordField.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing...
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing...
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkFieldsColor(2, false);
                checkAllFields();
            }
        });
    }
    
    /**
     * Check the fields displaying to set the color of the text.
     * 
     * @param input - The text input to change the color of his content.
     * @param isError - Check either we have to set in red or not.
     */
    private void checkFieldsColor(int input, boolean isError) {
        // Codes 0, 1 and 2 select the email, username and password fields; any other value changes
        // nothing.
        if(input == 0) {
            // Email field.
            if(isError) {
                this.emailField.setTextColor(Color.RED);
                
            } else {
                this.emailField.setTextColor(Color.BLACK);
                
            }
            
        } else if(input == 1) {
            // Username field.
            if(isError) {
                this.userField.setTextColor(Color.RED);
                
            } else {
                this.userField.setTextColor(Color.BLACK);
                
            }
            
        } else if(input == 2) {
            // password field.
            if(isError) {
                this.passwordField.setTextColor(Color.RED);
                
            } else {
                this.passwordField.setTextColor(Color.BLACK);
                
            }
        }
    }
    
    /**
     * Check all the field if the content is not empty, then activate the button, else deactivate it.
     * 
     */
    private void checkAllFields() {
        // Only emptiness is tested here; the patterns are applied on click, so a single character
        // in each field enables the button even though checkInputs may still reject it.
        if(!TextUtils.isEmpty(this.emailField.getText())
                &&!TextUtils.isEmpty(this.userField.getText())
                && !TextUtils.isEmpty(this.passwordField.getText())) {
            // The bold typeface marks the enabled state, and the light one marks the disabled
            // state.
            this.signButton.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            this.signButton.setEnabled(true);
            
        } else {
            this.signButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            this.signButton.setEnabled(false);
            
        }
    }
    
    @Override
    public void onBackPressed() {
        // The transition is overridden after super so that the reverse animation applies to this
        // activity closing.
        super.onBackPressed();
        
        // The scale animation.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
}
