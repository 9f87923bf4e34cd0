/*
 * Runs a profile form whose state is shared across asynchronous callbacks. cUser is read once in
 * onCreate. originalName and originalEmail keep what fillFields first put in the fields.
 * pictureUrl holds the photo URL to send. mFileTemp holds the image through the pick, crop and
 * upload chain. A photo tap leads to the camera or the gallery, back into onActivityResult, then
 * to the crop screen and into onActivityResult again, where the upload sets pictureUrl. Save
 * validates with checkInputs, sends the form, and on success stores the merged user before
 * finishing.
 */
package com.selvoza.feelic.activities.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import com.selvoza.feelic.activities.auth.RegisterMailSuiteActivity;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Common;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;
import com.selvoza.feelic.core.preferences.Utils;
import com.squareup.picasso.Picasso;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

import retrofit.mime.TypedFile;

/**
 * Edits the connected user's profile: name, email, picture, password and gender. The fields start
 * with the connected user's values (completed from the server when only the stored id, password
 * and gender are known). Save sends everything through LoginServiceImpl.editProfile; on success the
 * returned user becomes the connected and default user, and the screen finishes with RESULT_OK
 * (ProfileActivity then reloads the profile). An empty new password keeps the current one.
 *
 * The photo is picked as on the registration screens: camera or gallery, square crop, then
 * uploaded with uploadPhotoS3; its URL is sent as the picture on save.
 */
public class EditProfileActivity extends Activity {

    public final static String TAG = "EditProfileActivity";

    /**
     * Request codes that onActivityResult uses to tell the steps apart; each step of the photo
     * flow starts the next one with its own code.
     */
    public static final int REQUEST_CODE_GALLERY      = 0x1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
    public static final int REQUEST_CODE_CROP_IMAGE   = 0x3;

    /**
     * The single progress dialog, used for both save and upload. Starting a new one cancels the
     * previous one, and onStop cancels whatever is showing.
     */
    ProgressDialog dialog;

    RelativeLayout mainView;
    ImageButton backButton;
    Button saveButton;
    ImageView photoButton;
    EditText nameField;
    EditText emailField;
    EditText passField;
    EditText passConfirmField;
    RadioGroup genderRadioGroup;
    RadioButton radioButtonMale;
    RadioButton radioButtonFemale;

    /**
     * The signed-in user read in onCreate. Its id and password go with every server call made
     * here. loadProfile fills in its missing name, email and picture.
     */
    User cUser;
    // values shown when the screen opened, to check only what the user changed
    String originalName = "", originalEmail = "";
    /**
     * The photo URL sent on save. It starts as the user's stored picture and is replaced by the
     * URL that uploadPhotoS3 returns; null or empty means no picture is sent.
     */
    String pictureUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cUser = Preferences.getInstance().getConnectedUser(this);
        if (cUser == null) {
            // nobody is signed in: nothing to edit
            finish();
            // finish() does not end onCreate, so without this return the code below would
            // dereference a null cUser.
            return;
        }

        setContentView(R.layout.edit_profile_activity);
        mainView = (RelativeLayout) findViewById(R.id.mainView);

        backButton = (ImageButton) findViewById(R.id.back_button);
        saveButton = (Button) findViewById(R.id.save_button);
        photoButton = (ImageView) findViewById(R.id.photo_btn);
        nameField = (EditText) findViewById(R.id.nameField);
        emailField = (EditText) findViewById(R.id.mailField);
        passField = (EditText) findViewById(R.id.passField);
        passConfirmField = (EditText) findViewById(R.id.passConfirmField);
        genderRadioGroup = (RadioGroup) findViewById(R.id.edit_gender_radioGroup);
        radioButtonMale = (RadioButton) findViewById(R.id.edit_gender_male);
        radioButtonFemale = (RadioButton) findViewById(R.id.edit_gender_female);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Both listeners are instance fields, initialised when the object is constructed, so they
        // already exist when onCreate attaches them.
        saveButton.setOnClickListener(saveActionListener);
        photoButton.setOnClickListener(photoActionListener);

        // Shows what is known now. If loadProfile answers later, fillFields runs again and fills
        // only the fields that are still empty.
        fillFields(cUser);
        initTextListeners();

        // The stored default user has only id, password and gender: the rest comes from the server.
        if (cUser.name == null) {
            loadProfile();
        }

        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
    }

    /**
     * Shows the values of u. Fields the user already typed in are left as they are.
     */
    private void fillFields(User u) {
        // Only empty fields are filled, so a late server answer never overwrites what the user has
        // typed meanwhile. The original value is recorded only when the field is actually filled,
        // and checkInputs compares against that value.
        if (TextUtils.isEmpty(nameField.getText()) && u.name != null) {
            nameField.setText(u.name);
            originalName = u.name;
        }
        if (TextUtils.isEmpty(emailField.getText()) && u.email != null) {
            emailField.setText(u.email);
            originalEmail = u.email;
        }

        // Gender is matched case-insensitively. Any other value, including null or the stored text
        // "null", leaves both buttons unchecked.
        if (!radioButtonMale.isChecked() && !radioButtonFemale.isChecked()) {
            if ("male".equalsIgnoreCase(u.gender)) {
                radioButtonMale.setChecked(true);
            } else if ("female".equalsIgnoreCase(u.gender)) {
                radioButtonFemale.setChecked(true);
            }
        }

        // A picture already chosen or uploaded is kept; the user's own picture is used only while
        // no other is set.
        if (TextUtils.isEmpty(pictureUrl) && !TextUtils.isEmpty(u.picture)) {
            pictureUrl = u.picture;
        }
        if (!TextUtils.isEmpty(pictureUrl)) {
            Picasso.with(this).load(pictureUrl).placeholder(R.drawable.photo164).into(photoButton);
        } else {
            photoButton.setImageResource(R.drawable.photo164);
        }
    }

    private void loadProfile() {
        // Runs only when the stored user has no name. The answer fills the form and the gaps in
        // cUser.
        UserServiceImpl.getUserProfile2(cUser.userId, cUser.password, cUser.userId, new CallbackService<User>() {
            @Override
            public void successResponse(User res) {
                // The answer can arrive after the screen has started finishing; in that case it is
                // dropped, so the views are left alone.
                if (isFinishing() || res == null) return;
                // the stored gender wins over an empty one from the profile
                if (res.gender == null) res.gender = cUser.gender;
                fillFields(res);
                // Only values missing from cUser are copied, so anything it already holds is kept.
                if (cUser.email == null) cUser.email = res.email;
                if (cUser.name == null) cUser.name = res.name;
                if (cUser.picture == null) cUser.picture = res.picture;
            }

            @Override
            public void failureResponse(int status) {
                // The fields stay empty; the user may still type new values.
            }
        });
    }

    // Check inputs

    /**
     * The gender checked, "male" or "female", or null when none is.
     */
    private String getCheckedGender() {
        if (radioButtonMale.isChecked()) return "male";
        if (radioButtonFemale.isChecked()) return "female";
        return null;
    }

    /**
     * Checks the fields in order; the first wrong one turns red, gets the focus and a toast. The
     * name and the email are checked only when changed, so a profile made elsewhere (e.g. from
     * Facebook) can be saved unchanged.
     */
    private boolean checkInputs() {
        // Name and email are trimmed, the same way the save listener trims them before sending.
        // Passwords are compared exactly as typed, spaces included.
        String name = nameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        String pass = passField.getText().toString();
        String confirm = passConfirmField.getText().toString();

        // An empty name always fails. An unchanged name skips the pattern check: with an original
        // of "ab" and a field of " ab ", both trim to "ab", so Common.checkInput is not called.
        if (TextUtils.isEmpty(name)
                || (!name.equals(originalName.trim()) && !Common.checkInput(name, Common.NAME_PATTERN))) {
            showError(nameField, getString(R.string.edit_profile_name_not_correct));
            return false;
        }
        // An email left unchanged passes without the pattern check, even when it is empty. A
        // changed email, including one cleared to empty, must pass Common.checkInput.
        if (!email.equals(originalEmail.trim()) && !Common.checkInput(email, Common.EMAIL_PATTERN)) {
            showError(emailField, getString(R.string.email_not_correct));
            return false;
        }
        // An empty password means keeping the current one, so it is not checked against the
        // pattern.
        if (!TextUtils.isEmpty(pass) && !Common.checkInput(pass, Common.PASSWORD_PATTERN)) {
            showError(passField, getString(R.string.password_not_correct));
            return false;
        }
        // This runs even when both fields are empty, which passes. A confirmation typed while the
        // password is empty fails here.
        if (!pass.equals(confirm)) {
            showError(passConfirmField, getString(R.string.edit_profile_passwords_differ));
            return false;
        }
        return true;
    }

    /**
     * The red text stays until the watcher added in initTextListeners resets it on the next edit
     * of that field.
     */
    private void showError(EditText field, String message) {
        field.setTextColor(Color.RED);
        field.requestFocus();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // Actions

    View.OnClickListener saveActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!checkInputs()) {
                return;
            }
            // The values are read again because checkInputs returns only a boolean. They are final
            // so the callback below can pass them to mergeUser.
            final String name = nameField.getText().toString().trim();
            String emailText = emailField.getText().toString().trim();
            // An empty email or password is sent as null; for the password, null keeps the current
            // one.
            final String email = TextUtils.isEmpty(emailText) ? null : emailText;
            String pass = passField.getText().toString();
            final String newPassword = TextUtils.isEmpty(pass) ? null : pass;
            String checkedGender = getCheckedGender();
            // With no button checked, the stored gender is reused. The exception is the text
            // "null", which the success branch stores for a missing gender; it is turned back into
            // null here.
            final String gender = checkedGender != null ? checkedGender
                    : ("null".equals(cUser.gender) ? null : cUser.gender);
            final String picture = TextUtils.isEmpty(pictureUrl) ? null : pictureUrl;

            startSpinnerActivity();
            // The stored password is sent along with the new one. In the failure branch a 401
            // status maps to the wrong-password message.
            LoginServiceImpl.editProfile(email, name, picture, newPassword, cUser.userId, cUser.password, gender,
                    new CallbackService<User>() {
                        @Override
                        public void successResponse(User res) {
                            stopSpinnerActivity();
                            // The answer may be null or partial. mergeUser fills the gaps, so the
                            // stored user keeps an id and a password from cUser or from the form.
                            User updated = mergeUser(res, name, email, picture, newPassword, gender);

                            Preferences.getInstance().setConnectedUser(updated);
                            // The default user takes the merged password and gender. A null gender
                            // is stored as the text "null", which the gender fallback above turns
                            // back into null.
                            Preferences.getInstance().setDefaultUser(EditProfileActivity.this,
                                    updated.userId, updated.password, updated.gender != null ? updated.gender : "null");

                            Toast.makeText(EditProfileActivity.this, getString(R.string.edit_profile_saved),
                                    Toast.LENGTH_SHORT).show();
                            // overridePendingTransition must come after finish to replace its exit
                            // animation.
                            setResult(RESULT_OK);
                            finish();
                            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
                        }

                        @Override
                        public void failureResponse(int status) {
                            stopSpinnerActivity();
                            int message;
                            // Status 0 is shown as a connection problem and 401 as a wrong current
                            // password; any other code gets the generic not-saved message. The
                            // form keeps what was typed, so the user can retry.
                            if (status == 0) {
                                message = R.string.please_check_internet;
                            } else if (status == 401) {
                                message = R.string.edit_profile_wrong_password;
                            } else {
                                message = R.string.edit_profile_not_saved;
                            }
                            Toast.makeText(EditProfileActivity.this, getString(message), Toast.LENGTH_LONG).show();
                        }
                    });
        }
    };

    /**
     * The user returned by the server, completed with what was sent and with the connected user's
     * other values for anything the answer leaves out.
     */
    private User mergeUser(User res, String name, String email, String picture, String newPassword, String gender) {
        // A null answer starts from an empty User, so every field then comes from the form or from
        // cUser. Only null fields are filled, so values the server returned always win. Example:
        // with the name set in the answer, a null password and a null newPassword, the result has
        // the server's name and cUser.password.
        User u = res != null ? res : new User();
        if (u.userId == null) u.userId = cUser.userId;
        if (u.password == null) u.password = newPassword != null ? newPassword : cUser.password;
        if (u.name == null) u.name = name;
        if (u.email == null) u.email = email;
        if (u.picture == null) u.picture = picture;
        if (u.gender == null) u.gender = gender;
        if (u.pseudo == null) u.pseudo = cUser.pseudo;
        if (u.facebookId == null) u.facebookId = cUser.facebookId;
        if (u.fbFriends == null) u.fbFriends = cUser.fbFriends;
        if (u.feelmeterVisibility == null) u.feelmeterVisibility = cUser.feelmeterVisibility;
        if (u.mapVisibililty == null) u.mapVisibililty = cUser.mapVisibililty;
        return u;
    }

    /*
     * Camera or gallery, as on the registration screens
     */
    View.OnClickListener photoActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
            builder.setTitle(R.string.choose_photo)
                    .setItems(R.array.select_photo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 0 of R.array.select_photo starts the camera and any other
                            // index opens the gallery, so the order of the array entries must
                            // match.
                            if (which == 0)
                                takePicture();
                            else
                                openGallery();
                        }
                    });
            builder.show();
        }
    };

    private void initTextListeners() {
        // One watcher per field. Because the loop variable is final, each watcher resets only its
        // own field's colour.
        EditText[] fields = {nameField, emailField, passField, passConfirmField};
        for (final EditText field : fields) {
            field.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit turns the field back to black until the next check.
                    field.setTextColor(Color.BLACK);
                }
            });
        }
    }

    // Spinner

    private void startSpinnerActivity() {
        // A dialog that is still showing is cancelled first, so two never stack; the field then
        // points at the new one.
        if (dialog != null) {
            dialog.cancel();
        }
        dialog = ProgressDialog.show(this, "", getString(R.string.loading_msg), true);
    }

    private void stopSpinnerActivity() {
        // Called from onStop and from every callback, also when no dialog was ever shown, hence
        // the null check.
        if (dialog != null) {
            dialog.cancel();
        }
    }

    //----------------------------------------------------------------------------------------------------
    // Upload picture

    File mFileTemp;

    /**
     * A new temp file under external storage for each pick.
     */
    private void initFileTemp() {
        // The millisecond timestamp in the name gives successive picks separate files.
        long date = new Date().getTime();
        String TEMP_PHOTO_FILE_NAME = "profile_" + date + ".jpg";

        // Utils.DISK_DIRECTORY is appended to the external storage root as a plain string, so it
        // must start with a path separator.
        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + Utils.DISK_DIRECTORY;
        File dir = new File(file_path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        mFileTemp = new File(dir, TEMP_PHOTO_FILE_NAME);
    }

    private void takePicture() {
        // A new temp file is made for each attempt, and EXTRA_OUTPUT tells the camera to write its
        // photo straight into it.
        initFileTemp();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            String state = Environment.getExternalStorageState();
            // Without mounted external storage nothing is started, and the tap has no visible
            // effect.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                Uri mImageCaptureUri = Uri.fromFile(mFileTemp);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                intent.putExtra("return-data", true);
                startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
            }
        } catch (ActivityNotFoundException e) {
            // With no camera app, the exception is only logged and the user sees no message.
            Log.d(TAG, "cannot take picture", e);
        }
    }

    private void openGallery() {
        // The gallery returns a content URI rather than a file. The temp file created here
        // receives a copy of that content in onActivityResult.
        initFileTemp();
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
    }

    /**
     * Square crop of the temp file, written back to it.
     */
    private void startCropImage() {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra(CropImage.IMAGE_PATH, mFileTemp.getPath());
        // Equal aspect values of 100 and 100 give a 1:1 square crop.
        intent.putExtra(CropImage.ASPECT_X, 100);
        intent.putExtra(CropImage.ASPECT_Y, 100);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. A null mFileTemp means no pick was started by this
        // instance, so there is nothing to crop or upload.
        if (resultCode != RESULT_OK || mFileTemp == null) {
            return;
        }

        switch (requestCode) {

            case REQUEST_CODE_GALLERY:
                if (data == null || data.getData() == null) {
                    return;
                }
                // try-with-resources closes both streams, even when the copy throws. The crop
                // starts only after the whole copy has succeeded.
                try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                     FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp)) {
                    // A gallery pick is a content URI: copy it into the temp file for the crop.
                    RegisterMailSuiteActivity.copyStream(inputStream, fileOutputStream);

                    startCropImage();
                } catch (Exception e) {
                    Log.e(TAG, "Error while creating temp file", e);
                    Toast.makeText(this, getString(R.string.image_not_loaded), Toast.LENGTH_LONG).show();
                }
                break;

            case REQUEST_CODE_TAKE_PICTURE:
                // The camera has already written into mFileTemp, so the crop can start without
                // reading data.
                startCropImage();
                break;

            case REQUEST_CODE_CROP_IMAGE:
                // The returned path only confirms the crop. The upload reads mFileTemp, which the
                // crop wrote back to.
                String path = data != null ? data.getStringExtra(CropImage.IMAGE_PATH) : null;
                if (path == null) {
                    return;
                }
                // The spinner stays up until the uploaded image has been shown or has failed to
                // load, not just until the upload answers.
                startSpinnerActivity();

                TypedFile imgFile = new TypedFile("image/jpeg", mFileTemp);
                LoginServiceImpl.uploadPhotoS3(imgFile, new CallbackService<String>() {
                    @Override
                    public void successResponse(String res) {
                        // pictureUrl is set as soon as the upload succeeds, even if the preview
                        // then fails to load, so save still sends the new URL.
                        pictureUrl = res;
                        Picasso.with(EditProfileActivity.this).load(pictureUrl).placeholder(R.drawable.photo164)
                                .into(photoButton, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        stopSpinnerActivity();
                                    }

                                    @Override
                                    public void onError() {
                                        stopSpinnerActivity();
                                        Toast.makeText(EditProfileActivity.this, getString(R.string.image_not_loaded),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                    }

                    @Override
                    public void failureResponse(int code) {
                        stopSpinnerActivity();
                        Toast.makeText(EditProfileActivity.this, getString(R.string.image_not_loaded),
                                Toast.LENGTH_LONG).show();
                    }
                });
                break;
        }
    }
    //----------------------------------------------------------------------------------------------------

    @Override
    protected void onStop() {
        super.onStop();
        // A spinner still showing when the screen stops is cancelled here; a callback arriving
        // later calls cancel on the same dialog again.
        stopSpinnerActivity();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse of the pair set at the end of onCreate.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
}
