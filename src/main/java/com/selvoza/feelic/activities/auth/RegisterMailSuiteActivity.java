/*
 * Second step of email sign-up: it takes username, password and email from the launching intent,
 * collects first and last name, gender and an optional profile photo, then sends them all through
 * LoginServiceImpl.registerWithEmail. On success it stores the user and opens HomeActivity in a
 * fresh task. Text watchers keep the sign button enabled only while both name fields are
 * non-empty, and checkInputs validates all five values before any request goes out. The photo flow
 * runs camera or gallery, then the crop screen, then an upload whose returned URL goes into
 * pictureUrl for the later register call. One ProgressDialog field is shared by both network
 * flows.
 */
package com.selvoza.feelic.activities.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Common;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;
import com.squareup.picasso.Picasso;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

import retrofit.mime.TypedFile;

public class RegisterMailSuiteActivity extends Activity {

    public final static String TAG = "RegisterMailSuiteActivity";

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to move
     * from picking or shooting a photo to cropping and then uploading.
     */
    public static final int REQUEST_CODE_GALLERY      = 0x1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
    public static final int REQUEST_CODE_CROP_IMAGE   = 0x3;

    /**
     * Single spinner shared by registration and photo upload; startSpinnerActivity cancels any
     * previous one before replacing it.
     */
    ProgressDialog dialog;

    RelativeLayout mainView;
    ImageButton backButton;
    Button signButton;
    ImageView photoButton;
    EditText lastNameField;
    EditText firstNameField;
    /**
     * username, password and email come from the intent in onCreate, while firstName, lastName and
     * lang are filled only when checkInputs passes.
     */
    String username, password, email, firstName, lastName, lang;
    RadioButton radioButtonMale;
    RadioButton radioButtonFemale;
    RadioGroup genderRadioGroup;
    /**
     * Sent with the register request and saved with the default user; it starts as male and is
     * overwritten by the radio group listener.
     */
    String gender = "male";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auth_mail_suite_activity);
        mainView = (RelativeLayout) findViewById(R.id.mainView);

        // Init views
        backButton = (ImageButton) findViewById(R.id.back_button);
        signButton = (Button) findViewById(R.id.signin_button);
        photoButton = (ImageView) findViewById(R.id.photo_btn);
        firstNameField = (EditText) findViewById(R.id.firstNameField);
        lastNameField = (EditText) findViewById(R.id.lastNameField);

        genderRadioGroup = (RadioGroup) findViewById(R.id.auth_gender_radioGroup);
        radioButtonMale = (RadioButton) findViewById(R.id.auth_gender_male);
        radioButtonFemale = (RadioButton) findViewById(R.id.auth_gender_female);

        genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton checkedRadioButton = (RadioButton) radioGroup.findViewById(checkedId);
                // checkedId is -1 when the group is cleared, so that case leaves gender unchanged.
                if (checkedRadioButton != null && checkedId > -1) {

                    String gndr = checkedRadioButton.getText().toString().trim();

                    // A label equal to one of the two fixed strings becomes male or female; any
                    // other label text is stored as it is, trimmed.
                    if (gndr.equals("ذكر"))
                        gndr = "male";
                    else if (gndr.equals("أنثى"))
                        gndr = "female";

                    gender = gndr;
                }
            }
        });

        backButton.setOnClickListener(backActionListener);
        signButton.setOnClickListener(signActionListener);
        photoButton.setOnClickListener(photoActionListener);

        // These extras are not checked for null here; checkInputs later matches email, username
        // and password against their patterns before registering.
        Intent mIntent = getIntent();
        username = mIntent.getStringExtra("username");
        password = mIntent.getStringExtra("password");
        email = mIntent.getStringExtra("email");

        // Init text listeners for check inputs errors
        initTextListeners();

        Utils.sendScreen(this, Utils.REGISTER_MAIL_SCREEN_2);
    }

    // Check inputs functions

    String pictureUrl = "";

    /**
     * Validates first name, last name, email, username and password in that order and stops at the
     * first failure, showing one toast. Only the two name fields are turned red and focused, since
     * the other three values are not edited on this screen. On success it copies the raw name
     * texts and the default locale's language code, e.g. "en", into the fields used by the
     * register call.
     */
    private boolean checkInputs() {

        boolean res = false;

        // Check firstname
        if (!Common.checkInput(firstNameField.getText().toString(), Common.FIRSTNAME_PATTERN)) {
            checkFieldsColor(0, true);
            firstNameField.requestFocus();

            Toast toast = Toast.makeText(this, getString(R.string.firstname_not_correct),
                    Toast.LENGTH_LONG);
            toast.show();

            // Check lastname
        } else if (!Common.checkInput(lastNameField.getText().toString(), Common.LASTNAME_PATTERN)) {
            checkFieldsColor(1, true);
            lastNameField.requestFocus();

            Toast toast = Toast.makeText(this, getString(R.string.lastname_not_correct),
                    Toast.LENGTH_LONG);
            toast.show();

        } else if (!Common.checkInput(email, Common.EMAIL_PATTERN)) {

            Toast toast = Toast.makeText(this, getString(R.string.email_not_correct),
                    Toast.LENGTH_LONG);
            toast.show();

        } else if (!Common.checkInput(username, Common.USERNAME_PATTERN)) {

            Toast toast = Toast.makeText(this, getString(R.string.username_not_correct),
                    Toast.LENGTH_LONG);
            toast.show();

        } else if (!Common.checkInput(password, Common.PASSWORD_PATTERN)) {

            Toast toast = Toast.makeText(this, getString(R.string.password_not_correct),
                    Toast.LENGTH_LONG);
            toast.show();

        } else {
            res = true;
            firstName = firstNameField.getText().toString();
            lastName = lastNameField.getText().toString();

            lang = Locale.getDefault().getLanguage();
        }

        return res;
    }

    // Actions

    View.OnClickListener backActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    /*
     * Click on signin button. If all inputs are correct send register request
     * , then start home activity, else check incorrect inputs and change their color.
     */
    View.OnClickListener signActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // checkInputs must run first because it fills firstName, lastName and lang; the
            // register call joins the names with one space, e.g. "A" and "B" give "A B".
            if(checkInputs()){

                // Registration also needs one gender button checked; otherwise the click does
                // nothing and shows nothing.
                if(radioButtonMale.isChecked() || radioButtonFemale.isChecked()) {
                    // Send register web service

                    startSpinnerActivity();

                    // pictureUrl is still the empty string unless a photo upload succeeded
                    // earlier.
                    LoginServiceImpl.registerWithEmail(email, firstName + " " + lastName, pictureUrl, username, password, lang, gender,
                            new CallbackService<User>() {
                        @Override
                        public void successResponse(User res) {
                            // Save connected user
                            Preferences.getInstance().setConnectedUser(res);
                            // Keeps the returned user in memory and saves its id, password and the
                            // chosen gender as the default login.
                            Preferences.getInstance().setDefaultUser(RegisterMailSuiteActivity.this, res.userId, res.password, gender);

                            Intent mIntent = new Intent(RegisterMailSuiteActivity.this, HomeActivity.class);
                            // NEW_TASK together with CLEAR_TASK clears the existing task, so Back
                            // from the home screen does not return to this form.
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mIntent);

                            stopSpinnerActivity();
                        }

                        @Override
                        public void failureResponse(int code) {
                            // On failure only the spinner is dismissed; the code is not shown and
                            // the form keeps its values for another try.
                            stopSpinnerActivity();
                        }
                    });
                }
            }
        }
    };

    /*
     * Show alert dialog, from where the user can upload picture from his device
     * or take picture from camera
     */
    View.OnClickListener photoActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            AlertDialog.Builder builder = new AlertDialog.Builder(RegisterMailSuiteActivity.this);
            builder.setTitle(R.string.choose_photo)
                    .setItems(R.array.select_photo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 0 of the select_photo array launches the camera; every other
                            // index opens the gallery.
                            if (which == 0)
                                takePicture();
                            else
                                openGallery();
                        }
                    });
            builder.show();
        }
    };

    // Text inputs listeners functions

    private void initTextListeners(){

        // Each watcher turns its field back to black once edited, clearing the red left by a
        // failed checkInputs, and then re-evaluates whether the sign button is enabled.
        firstNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkFieldsColor(0, false);
                checkAllFields();
            }
        });

        lastNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkFieldsColor(1, false);
                checkAllFields();
            }
        });
    }

    /*
     * Change the color of an incorrect input to red,
     * or back to black when it is not in error
     */
    private void checkFieldsColor(int input, boolean inError){

        // input 0 is the first name field and 1 the last name field; any other value changes
        // nothing.
        if(input == 0){
            if(inError)
                firstNameField.setTextColor(Color.RED);
            else
                firstNameField.setTextColor(Color.BLACK);
        }else if(input == 1){
            if(inError)
                lastNameField.setTextColor(Color.RED);
            else
                lastNameField.setTextColor(Color.BLACK);
        }
    }

    /*
     * Active signin button if all fields are not empty
     */
    private void checkAllFields(){

        Log.e("tag radiobut", "" + radioButtonMale.isChecked() + "  " + radioButtonFemale.isChecked());

        // Only emptiness is checked here; the pattern checks wait for checkInputs on click.
        if(!TextUtils.isEmpty(firstNameField.getText()) && !TextUtils.isEmpty(lastNameField.getText())){
            signButton.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            signButton.setEnabled(true);
        }else{
            signButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            signButton.setEnabled(false);
        }
    }

    // Utils functions

    /*
     * Start progress dialog spinner
     */
    private void startSpinnerActivity() {

        // Cancelling the old dialog first keeps at most one spinner showing when upload and
        // registration follow each other.
        if (dialog!= null) {
            dialog.cancel();
        }
        dialog = ProgressDialog.show(this, "", getString(R.string.loading_msg), true);
    }

    /*
     * Stop progress dialog spinner
     */
    private void stopSpinnerActivity() {

        // The field keeps the cancelled dialog, so repeated calls, for example from a callback and
        // then onStop, just cancel it again.
        if (dialog!= null) {
            dialog.cancel();
        }
    }

    //----------------------------------------------------------------------------------------------------
    // Upload picture

    File mFileTemp;

    /**
     * Initialize disk file for managing upload photos
     */
    private void initFileTemp() {

        // The millisecond count makes each temp name distinct, so every pick gets its own file
        // named mail_ followed by that number.
        long date = new Date().getTime();
        String TEMP_PHOTO_FILE_NAME = "mail_" + date + ".jpg";

        // The file lives in Utils.DISK_DIRECTORY under external storage; mkdirs also creates
        // missing parent folders and its result is not checked.
        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + Utils.DISK_DIRECTORY;
        File dir = new File(file_path);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        mFileTemp = new File(dir, TEMP_PHOTO_FILE_NAME);
    }

    /**
     * Take picture from camera
     */
    private void takePicture() {
        // A new temp file is chosen before each pick so the camera writes straight into mFileTemp,
        // which the crop and upload steps then read.
        initFileTemp();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            String state = Environment.getExternalStorageState();
            // If external storage is not mounted, no camera intent is sent and the choice has no
            // visible effect.
            if (Environment.MEDIA_MOUNTED.equals(state)) {

                Uri mImageCaptureUri = Uri.fromFile(mFileTemp);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                intent.putExtra("return-data", true);

                startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);

            }

        } catch (ActivityNotFoundException e) {
            // Thrown when no app handles the capture intent; it is only logged.
            Log.d(TAG, "cannot take picture", e);
        }
    }

    /**
     * Take picture from gallery
     */
    private void openGallery() {
        // The gallery returns a content URI, which onActivityResult copies into this fresh temp
        // file.
        initFileTemp();
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
    }

    /**
     * Start crop image activity for square it.
     */
    private void startCropImage() {

        Intent intent = new Intent(this, CropImage.class);
        // The crop screen works on mFileTemp's path, and equal aspect values of 100 and 100 make
        // the result square.
        intent.putExtra(CropImage.IMAGE_PATH, mFileTemp.getPath());
        intent.putExtra(CropImage.ASPECT_X, 100);
        intent.putExtra(CropImage.ASPECT_Y, 100);

        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are ignored entirely, including the super call.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case REQUEST_CODE_GALLERY:
                    try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                         FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp)) {
                        // A gallery pick is a content URI, not a file, so it is copied into the
                        // temp file first to give the crop screen a plain path; both streams
                        // close on every path.
                        copyStream(inputStream, fileOutputStream);

                        // Cropping starts only after the whole copy finished; any exception while
                        // opening or copying shows the not-loaded toast instead.
                        startCropImage();

                    } catch (Exception e) {
                        Log.e(TAG, "Error while creating temp file", e);
                        Toast.makeText(this, getString(R.string.image_not_loaded), Toast.LENGTH_LONG).show();
                    }
                    break;

                case REQUEST_CODE_TAKE_PICTURE:
                    // The camera already wrote into mFileTemp through EXTRA_OUTPUT, so cropping
                    // starts without reading the returned data.
                    startCropImage();
                    break;

                case REQUEST_CODE_CROP_IMAGE:

                    String path = data.getStringExtra(CropImage.IMAGE_PATH);
                    // A crop result without a path ends the flow here with no upload and no
                    // spinner.
                    if (path == null) {
                        return;
                    }

                    startSpinnerActivity();

                    // Uploads mFileTemp, the file the crop screen was given, labelled as JPEG.
                    TypedFile imgFile = new TypedFile("image/jpeg", mFileTemp);
                    LoginServiceImpl.uploadPhotoS3(imgFile, new CallbackService<String>() {
                        @Override
                        public void successResponse(String res) {
                            // The returned URL is kept for registerWithEmail and also loaded into
                            // the photo view; the spinner stays until Picasso reports success or
                            // error.
                            pictureUrl = res;
                            Picasso.with(RegisterMailSuiteActivity.this).load(pictureUrl).placeholder
                                    (R.drawable.photo164).into(photoButton,
                            new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    stopSpinnerActivity();

                                }

                                @Override
                                public void onError() {
                                    stopSpinnerActivity();

                                    Toast.makeText(RegisterMailSuiteActivity.this, getString(R.string.image_not_loaded), Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void failureResponse(int code) {
                            // On failure only the spinner is dismissed and pictureUrl keeps its
                            // previous value.
                            stopSpinnerActivity();
                        }
                    });
                    break;

            }

            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    /*
     * Copy input stream to output stream
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        // Reads in 1024-byte chunks until read returns -1 and writes only the bytes actually read,
        // so a final 300-byte chunk writes 300 bytes; the caller closes both streams.
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }
    //----------------------------------------------------------------------------------------------------

    // Manage activity lifecycle

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses any spinner when the screen is hidden, for instance once HomeActivity covers
        // it after registration.
        stopSpinnerActivity();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with the app's own pair after the activity finishes.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
}
