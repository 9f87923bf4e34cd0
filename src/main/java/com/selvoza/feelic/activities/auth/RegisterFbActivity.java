package com.selvoza.feelic.activities.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import retrofit.mime.TypedFile;

/**
 * The Activity class that manages the registration with facebook.
 *
 */
public class RegisterFbActivity extends Activity {
    
    /**
     * The TAG of the class used for logs.
     */
    public static final String TAG = "RegisterFbActivity";
    
    /**
     * The code for the gallery action.
     */
    public static final int REQUEST_CODE_GALLERY = 1;
    
    /**
     * The code of the take picture action.
     */
    public static final int REQUEST_CODE_TAKE_PICTURE = 2;
    
    /**
     * The code of the crop image action.
     */
    public static final int REQUEST_CODE_CROP_IMAGE = 3;
    
    /**
     * The take picture temporary file.
     */
    File mFileTemp;
    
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
     * The button for validating the identification.
     * 
     */
    Button signButton;
    
    /**
     * The photo to add button.
     * 
     */
    ImageView photoButton;
    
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
     * These four values come from intent extras in onCreate, and each is null when the starting
     * activity leaves its extra out.
     */
    String facebookId;
    String name;
    String gender;
    /**
     * The empty-string start value is always overwritten in onCreate, possibly with null. It is
     * later replaced by the uploaded photo URL, and it is the link sent to registerWithFacebook.
     */
    String pictureUrl = new String("");
    
    /**
     * The registration information.
     * 
     */
    String username;
    String password;
    String lang;
    /**
     * Replaced in onCreate by the "friends" extra, so this is null rather than empty when that
     * extra is absent.
     */
    ArrayList<String> fbFriends = new ArrayList<String>();
    
    View.OnClickListener backActionListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
        
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // These extra keys must match the ones the launching activity puts.
        this.facebookId = getIntent().getStringExtra("fbId");
        this.name = getIntent().getStringExtra("fbname");
        this.gender = getIntent().getStringExtra("fbgender");
        this.pictureUrl = getIntent().getStringExtra("fbpicture");
        this.fbFriends = getIntent().getStringArrayListExtra("friends");
        
        setContentView(R.layout.auth_facebook_activity);
        
        // The views.
        this.mainView = (RelativeLayout) findViewById(R.id.mainView);
        this.backButton = (ImageButton) findViewById(R.id.back_button);
        this.signButton = (Button) findViewById(R.id.signin_button);
        this.photoButton = (ImageView) findViewById(R.id.photo_btn);
        this.userField = (EditText) findViewById(R.id.userField);
        this.passwordField = (EditText) findViewById(R.id.passField);
        this.backButton.setOnClickListener(backActionListener);
        this.signButton.setOnClickListener(signActionListener);
        this.photoButton.setOnClickListener(photoActionListener);
        
        // A null link skips the download, so the photo button keeps its layout image and no
        // spinner is shown.
        if(this.pictureUrl != null) {
            // We download the photo image from the link and save it.
            this.downloadPhotoFromLink(this.pictureUrl);
        }
        
        // The listener for the text fields.
        this.initTextListeners();
        
        Utils.sendScreen(this, Utils.REGISTER_FACEBOOK_SCREEN);
        
        // The translation animation.
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
    }
    
    /**
     * Save a picture from a link.
     * 
     * @param link - The link of the photo to save.
     */
    private void downloadPhotoFromLink(String link) {
        // The spinner opened here is closed only by photoTarget, either after saving the bitmap or
        // on failure.
        startSpinnerActivity();
        
        // The target is a field rather than a local because Picasso keeps only a weak reference to
        // a Target, and a local one could be collected before the load ends.
        Picasso.with(this).load(link).into(photoTarget);
    }
    
    /**
     * The listener action for the download of the photo.
     * 
     */
    private Target photoTarget = new Target() {
        
        @Override
        public void onPrepareLoad(Drawable drawable) {
            // Nothing...
        }
        
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // saveFileFromBitmap also closes the spinner opened by downloadPhotoFromLink.
            saveFileFromBitmap(bitmap);
        }
        
        @Override
        public void onBitmapFailed(Drawable drawable) {
            // On failure only the spinner closes. pictureUrl still holds the Facebook link and is
            // sent as-is at registration.
            stopSpinnerActivity();
        }
        
    };
    
    /**
     * Save a picture from a bitmap.
     * 
     * @param bitmap - The bitmap of the photo to save.
     */
    private void saveFileFromBitmap(Bitmap bitmap) {
        // Each call picks a new timestamped file name, so mFileTemp now points to a fresh file.
        // Earlier temp files stay on disk.
        this.initFileTemp();
        
        try {
            FileOutputStream fOut = new FileOutputStream(this.mFileTemp);
            // JPEG quality is on a 0-100 scale; 85 trades a little quality for a smaller file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
            fOut.flush();
            fOut.close();
            
            // The preview changes only when the file was written without an exception. The spinner
            // below closes in both cases.
            this.photoButton.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
            
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        stopSpinnerActivity();
    }
    
    /**
     * Start the loading activity of the application.
     * 
     */
    private void startSpinnerActivity() {
        // Cancels any dialog still showing, so repeated calls never stack spinners.
        if(this.dialog != null) {
            this.dialog.cancel();
        }
        
        // Empty title and indeterminate progress, since no step count is known.
        this.dialog = ProgressDialog.show(this, "", getString(R.string.loading_msg), true);
    }
    
    /**
     * Stop the loading activity of the application.
     * 
     */
    private void stopSpinnerActivity() {
        // The reference is kept after cancel, so a later stop call cancels the same dialog again.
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
        // Fields are checked in order and the first failure stops the rest. username, password and
        // lang are stored only when all checks pass.
        boolean checksValid = false;
        
        // Unlike the mail screen, a failing field here gets focus and a toast but no red text.
        if(!Common.checkInput(this.userField.getText().toString(), Common.USERNAME_PATTERN)) {
            this.userField.requestFocus();
            Toast toast = Toast.makeText(this, getResources().getString(R.string.username_not_correct), Toast.LENGTH_LONG);
            toast.show();
            
        } else if(!Common.checkInput(this.passwordField.getText().toString(), Common.PASSWORD_PATTERN)) {
            this.passwordField.requestFocus();
            Toast toast = Toast.makeText(this, getResources().getString(R.string.password_not_correct), Toast.LENGTH_LONG);
            toast.show();
            
        } else {
            this.username = this.userField.getText().toString();
            this.password = this.passwordField.getText().toString();
            // Language code of the device locale, for example "en" or "fr".
            this.lang = Locale.getDefault().getLanguage();
            
            checksValid = true;
        }
        
        return checksValid;
    }
    
    View.OnClickListener signActionListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if(checkInputs()) {
                // The spinner is closed in both callbacks below, on success and on every failure
                // code.
                startSpinnerActivity();
                
                // pictureUrl is either the Facebook link or the uploaded photo URL. fbFriends may
                // be null when the extra was missing.
                LoginServiceImpl.registerWithFacebook(facebookId, name, pictureUrl, username, password, lang, fbFriends, new CallbackService<User>() {
                    
                    @Override
                    public void successResponse(User res) {
                        // We save the result in preferences and save the user to device.
                        Preferences.getInstance().setConnectedUser(res);
                        // Stores the userId and password returned by the server, not the typed
                        // ones, together with the gender from the intent.
                        Preferences.getInstance().setDefaultUser(RegisterFbActivity.this, res.userId, res.password, gender);
                        
                        Intent intent = new Intent(RegisterFbActivity.this, HomeActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the back stack, so back from Home never
                        // returns to registration.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        stopSpinnerActivity();
                    }
                    
                    @Override
                    public void failureResponse(int code) {
                        
                        // if the username exist
                        if(code == 401){
                            // 401 is read as "username taken". Every other code is shown as a
                            // connectivity problem.
                            Toast.makeText(RegisterFbActivity.this, getString(R.string.username_already_exist), Toast.LENGTH_LONG).show();
                            stopSpinnerActivity();
                        } else{
                            Toast.makeText(RegisterFbActivity.this, getString(R.string.please_check_internet), Toast.LENGTH_LONG).show();
                            stopSpinnerActivity();
                        }
                    }
                });
            }
        }
    };
    
    /**
     * The listener for the add photo button.
     * 
     */
    View.OnClickListener photoActionListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(RegisterFbActivity.this);
            builder.setTitle(R.string.choose_photo).setItems(R.array.select_photo, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    // Index 0 is the first entry of R.array.select_photo and opens the camera; any
                    // other index opens the gallery, so the array order must stay in step.
                    if(position == 0) {
                        // Take picture.
                        takePicture();
                        
                    } else {
                        // Open gallery.
                        openGallery();
                        
                    }
                }
            });
            
            builder.show();
        }
        
    };
    
    /**
     * Add listeners to text fields to manage the displaying and the color of it.
     * 
     */
    private void initTextListeners() {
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
                // Code 1 is the username field. Any edit resets its colour to black, then
                // re-evaluates the button.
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
        // 1 is username and 2 is password; other values do nothing. This screen never passes
        // isError true.
        if(input == 1) {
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
        // Only emptiness is checked here; the patterns are checked in checkInputs on click. Until
        // the first edit, the button keeps its layout state.
        if(!TextUtils.isEmpty(this.userField.getText())
                && !TextUtils.isEmpty(this.passwordField.getText())) {
            this.signButton.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            this.signButton.setEnabled(true);
            
        } else {
            this.signButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            this.signButton.setEnabled(false);
            
        }
    }
    
    /**
     * 
     * Initialize the temporary file for the picture.
     * 
     */
    private void initFileTemp() {
        Date dt = new Date();
        // For example "fb_123_1400000000000.jpg". A null facebookId becomes the text "null" in the
        // name.
        String TEMP_PHOTO_FILE_NAME = "fb_" + this.facebookId + "_" + dt.getTime()+ ".jpg";
        
        // DISK_DIRECTORY is appended without a separator, so it must begin with one.
        String fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + Utils.DISK_DIRECTORY;
        File dir = new File(fullPath) ;
        if(!dir.exists()){
            // The mkdirs result is ignored; a failure shows up only when the file is opened for
            // writing.
            dir.mkdirs();
        }
        this.mFileTemp = new File(dir, TEMP_PHOTO_FILE_NAME);
    }
    
    /**
     * Open the camera to take a picture, only when the external storage is mounted.
     * 
     */
    private void takePicture() {
        // The camera writes straight into this new temp file through EXTRA_OUTPUT.
        this.initFileTemp();
        
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Picture by camera.
            String state = Environment.getExternalStorageState();
            // When external storage is not mounted, nothing starts and the user gets no message.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                Uri mImageCaptureUri = Uri.fromFile(mFileTemp);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                intent.putExtra("return-data", true);
                
                startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
            }
            
        } catch (ActivityNotFoundException e) {
            // With no camera app installed, the failure is only logged.
            Log.d(TAG, "cannot take picture", e);
        }
    }
    
    /**
     * Open the gallery for selecting an image.
     * 
     */
    private void openGallery() {
        // The picked image is copied into this file in onActivityResult, before cropping.
        this.initFileTemp();
        
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
    }
    
    /**
     * Crop the photo stored in the temporary file.
     * 
     */
    private void startCropImage() {
        Intent intent = new Intent(this, CropImage.class);
        // The upload later sends mFileTemp, the same path given here, so the cropped image is
        // expected at this path.
        intent.putExtra("image-path", mFileTemp.getPath());
        
        // Equal aspect values force a square crop.
        intent.putExtra("aspectX", 100);
        intent.putExtra("aspectY", 100);
        
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled results are ignored entirely, and super is called only for RESULT_OK.
        if(resultCode == RESULT_OK) {
            
            switch (requestCode) {
                case REQUEST_CODE_GALLERY:
                    
                    try (InputStream inputStream = getContentResolver().openInputStream(intent.getData());
                         FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp)) {
                        // The picked content is copied into the temp file so the crop activity
                        // gets a file path it can read; both streams close on every path.
                        copyStream(inputStream, fileOutputStream);
                        
                        startCropImage();
                        
                    } catch (Exception e) {
                        Log.e(TAG, "Error while creating temp file", e);
                        Toast.makeText(this, getString(R.string.image_not_loaded), Toast.LENGTH_LONG).show();
                    }
                    
                    break;
                case REQUEST_CODE_TAKE_PICTURE:
                    // The camera has already written the photo to mFileTemp.
                    startCropImage();
                    break;
                case REQUEST_CODE_CROP_IMAGE:
                    String path = intent.getStringExtra("image-path");
                    // Only the presence of "image-path" is checked; the upload always sends
                    // mFileTemp.
                    if (path == null) {
                        return;
                    }
                    startSpinnerActivity();
                    
                    // Upload the cropped picture.
                    TypedFile imgFile = new TypedFile("image/jpeg", mFileTemp);
                    LoginServiceImpl.uploadPhotoS3(imgFile, new CallbackService<String>() {
                        
                        @Override
                        public void successResponse(String res) {
                            // The uploaded URL replaces the Facebook link and is what registration
                            // sends.
                            pictureUrl = res;
                            Picasso.with(RegisterFbActivity.this).load(pictureUrl).placeholder(R.drawable.photo164).into(photoButton, new Callback() {
                                
                                @Override
                                public void onSuccess() {
                                    stopSpinnerActivity();
                                }
                                
                                @Override
                                public void onError() {
                                    stopSpinnerActivity();
                                    Toast.makeText(RegisterFbActivity.this, getString(R.string.image_not_loaded), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        
                        @Override
                        public void failureResponse(int code) {
                            // On upload failure pictureUrl keeps its previous value, and no
                            // message is shown.
                            stopSpinnerActivity();
                        }
                        
                    });
                    
                    break;
            }

            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
    
    /**
     * Copy the stream of bytes out to final photo file.
     * 
     * @param input - The input stream.
     * @param output - The output stream.
     * @throws IOException
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        // Reads in 1024-byte chunks until read returns -1. Only bytesRead bytes are written,
        // because the last chunk is usually partial. Neither stream is closed here.
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Stop the possible already running progress dialog.
        this.stopSpinnerActivity();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        
        // The scale animation.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
}
