/*
 * Shows and edits the connected user's settings: feel-meter and feel-map visibility,
 * friend-request alerts, a daily notification time with an on/off check, app language, and logout.
 * onCreate binds every view first, seeds the two visibility strings and the alert flag from
 * Preferences, draws the labels, and only then attaches listeners. Each visibility choice updates
 * its field and label, then sends both values to the server through updateVisibilityRequest, whose
 * success callback replaces the stored user. The alert and daily-notification toggles write
 * Preferences first and then redraw from it through updateFriendRequestAlert and
 * updateDailySettings. Picking a language rewrites the resource locale and restarts HomeActivity,
 * while the save button hands the current visibility strings back to the caller.
 */
package com.selvoza.feelic.activities.home.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.selvoza.feelic.R;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;

import java.util.Calendar;
import java.util.Locale;

/**
 * Implements OnTimeSetListener so the activity can pass itself to the TimePickerDialog opened from
 * the daily-time row; the picked time arrives in onTimeSet.
 */
public class SettingsActivity extends Activity implements TimePickerDialog.OnTimeSetListener {

    ImageButton backButton;

    Button saveButton;

    RelativeLayout feelMeterLayout;

    RelativeLayout feelMapLayout;

    RelativeLayout logoutLayout;

    TextView feelMeterVisibilityText;

    TextView feelMapVisibilityText;

    /**
     * Current feel-meter visibility, copied from the stored user at start and later replaced by
     * the dialog; it holds either an English word (public, friends, me) or the Arabic word,
     * depending on the app language when it was chosen.
     */
    String feelMeterVisibility;

    String feelMapVisibility;

    /**
     * Mirrors the friend-request alert preference; the click handler stores the value returned by
     * setFriendsRequestEnabled instead of flipping this field itself.
     */
    boolean friendsRequestAlert;

    RelativeLayout friendsRequestAlertLayout;

    TextView friendsRequestAlertText;

    RelativeLayout dailyTimeLayout;

    RelativeLayout dailyCheckLayout;

    TextView dailyTimeText;

    ImageView dailyCheckIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        backButton = (ImageButton) findViewById(R.id.back_button);
        // The language widgets are declared further down in the class but must be bound here,
        // before languageRadioButtonCheked and the change listener use them.
        languageRadioGroup = (RadioGroup) findViewById(R.id.settings_radioGroup_language);

        radioButtonEnglish = (RadioButton) findViewById(R.id.settings_radioButton_english);
        radioButtonArabic = (RadioButton) findViewById(R.id.settings_radioButton_arabic);
        saveButton = (Button) findViewById(R.id.save_button);
        feelMeterLayout = (RelativeLayout) findViewById(R.id.settings_feelmeter_layout);
        feelMapLayout = (RelativeLayout) findViewById(R.id.settings_feelmap_layout);

        logoutLayout = (RelativeLayout) findViewById(R.id.settings_logout_layout);

        feelMeterVisibilityText = (TextView) findViewById(R.id.settings_feelmeter_visibility);
        feelMapVisibilityText = (TextView) findViewById(R.id.settings_feelmap_visibility);


        friendsRequestAlertLayout = (RelativeLayout) findViewById(R.id.settings_friends_notif_layout);
        friendsRequestAlertText = (TextView) findViewById(R.id.settings_friends_notif_visibility);

        dailyTimeLayout = (RelativeLayout) findViewById(R.id.settings_daily_time_notif_layout);
        dailyCheckLayout = (RelativeLayout) findViewById(R.id.settings_daily_check_layout);
        dailyTimeText = (TextView) findViewById(R.id.settings_daily_notif_time);
        dailyCheckIcon = (ImageView) findViewById(R.id.settings_daily_check);


        // The connected user is read without a null check, so this screen expects a logged-in user
        // to be present in Preferences.
        User cUser = Preferences.getInstance().getConnectedUser();
        this.feelMeterVisibility = cUser.feelmeterVisibility;
        this.feelMapVisibility = cUser.mapVisibililty;
        this.friendsRequestAlert = Preferences.getInstance().isFriendsRequestAlertEnabled(this);
        feelMeterVisibilityText.setText(Utils.capitalizeFirstLetter(feelMeterVisibility));
        feelMapVisibilityText.setText(Utils.capitalizeFirstLetter(feelMapVisibility));
        // Both helpers only read state and write views, so they must run after every findViewById
        // above.
        updateFriendRequestAlert();
        updateDailySettings();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent returnIntent = new Intent();
                // The caller reads the visibility strings under these two keys; the result code
                // sent with them is RESULT_CANCELED.
                returnIntent.putExtra("feelmeter_visibility", feelMeterVisibility);
                returnIntent.putExtra("feelmap_visibility", feelMapVisibility);
                setResult(RESULT_CANCELED, returnIntent);
                finish();

            }
        });



        // Checking the initial radio button before the listener below is attached keeps that first
        // selection from triggering a language change and restart.
        languageRadioButtonCheked();

        languageRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton rb=(RadioButton)group.findViewById(checkedId);
                        // A checkedId of -1 means the group was cleared, so nothing is changed.
                        if(null!=rb&&checkedId>-1)
                        {
                            String lang = "en";
                            // The language is chosen by the button's visible text: only text equal
                            // to the Arabic label, ignoring case and surrounding spaces, gives
                            // "ar"; any other button gives "en".
                            if("العربية".equalsIgnoreCase(rb.getText().toString().trim()))
                            {
                                lang = "ar";
                            } else
                            {
                                lang = "en";
                            }

                            // The choice is saved first, then the application resources get the
                            // new locale so screens loaded after the restart use it.
                            Preferences.setLocalLanguageApp(SettingsActivity.this, lang);
                            Resources res = getApplicationContext().getResources();

                            DisplayMetrics dm = res.getDisplayMetrics();
                            Configuration conf = res.getConfiguration();
                            conf.locale = new Locale(lang);
                            res.updateConfiguration(conf, dm);

                            // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing
                            // HomeActivity in the task; this screen then finishes so it is not
                            // left behind.
                            Intent refresh = new Intent(SettingsActivity.this, HomeActivity.class);
                            refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Preferences.setNotifFlag(SettingsActivity.this,false);
                            startActivity(refresh);
                            finish();
                        }
                    }
                });

        feelMeterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Maps the current value to a dialog index, accepting the English or Arabic word
                // case-insensitively: public is 0, friends 1, me 2, so "Friends" gives 1. Any
                // other value leaves -1, and the dialog opens with nothing checked.
                Integer selection = -1;
                if (feelMeterVisibility.equalsIgnoreCase("public") || feelMeterVisibility.equalsIgnoreCase("العامة"))
                {
                    selection = 0;
                } else if (feelMeterVisibility.equalsIgnoreCase("friends") || feelMeterVisibility.equalsIgnoreCase("الأصدقاء"))
                {
                    selection = 1;
                } else if (feelMeterVisibility.equalsIgnoreCase("me") || feelMeterVisibility.equalsIgnoreCase("انا فقط"))
                {
                    selection = 2;
                }


                // items are the labels shown, while visiItems are the values stored; the tapped
                // index is used in both, so the resource array must keep the same order and have
                // at most three entries.
                final String [] items = getResources().getStringArray(R.array.select_visibility_for_detail);
                // The stored word follows the app language at the moment of choosing, which is why
                // the matching above accepts both languages.
                final String [] visiItems = { Preferences.isAppLanguageArabic(SettingsActivity.this) ? "العامة" : "public",
                        Preferences.isAppLanguageArabic(SettingsActivity.this) ? "الأصدقاء" : "friends",
                        Preferences.isAppLanguageArabic(SettingsActivity.this) ? "انا فقط" : "me"};
                //Create sequence of items
                final ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(SettingsActivity.this, android.R.layout.simple_spinner_dropdown_item, items) ;
                AlertDialog.Builder visiBuilder = new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.change_visibility_feel)
                        .setSingleChoiceItems(adapter1,selection, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped row index, used directly into visiItems.
                                feelMeterVisibility = visiItems[which];
                                feelMeterVisibilityText.setText(Utils.capitalizeFirstLetter(feelMeterVisibility));

                                // Both visibilities are sent on every change, not only the one
                                // that was edited.
                                updateVisibilityRequest();
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = visiBuilder.create();
                alert.show();
            }
        });

        // Same flow as the feel-meter row, but reads and writes feelMapVisibility; the dialog
        // title is shared.
        feelMapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same index mapping as above: 0 public, 1 friends, 2 me, -1 when the value
                // matches none.
                Integer selection = -1;
                if (feelMapVisibility.equalsIgnoreCase("public") || feelMapVisibility.equalsIgnoreCase("العامة"))
                {
                    selection = 0;
                } else if (feelMapVisibility.equalsIgnoreCase("friends") || feelMapVisibility.equalsIgnoreCase("الأصدقاء"))
                {
                    selection = 1;
                } else if (feelMapVisibility.equalsIgnoreCase("me") || feelMapVisibility.equalsIgnoreCase("انا فقط"))
                {
                    selection = 2;
                }


                final String [] items = getResources().getStringArray(R.array.select_visibility_for_detail);
                final String [] visiItems = { Preferences.isAppLanguageArabic(SettingsActivity.this) ? "العامة" : "public",
                        Preferences.isAppLanguageArabic(SettingsActivity.this) ? "الأصدقاء" : "friends",
                        Preferences.isAppLanguageArabic(SettingsActivity.this) ? "انا فقط" : "me"};
                //Create sequence of items
                final ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(SettingsActivity.this, android.R.layout.simple_spinner_dropdown_item, items) ;
                AlertDialog.Builder visiBuilder = new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.change_visibility_feel)
                        .setSingleChoiceItems(adapter1,selection, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                feelMapVisibility = visiItems[which];
                                feelMapVisibilityText.setText(Utils.capitalizeFirstLetter(feelMapVisibility));
                                updateVisibilityRequest();
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = visiBuilder.create();
                alert.show();
            }
        });

        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setMessage(R.string.confirm_logout)
                        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // Logout clears all shared preferences, then starts the package's
                                // launch intent with CLEAR_TOP so the app opens from its entry
                                // screen.
                                Utils.clearSharedPreferences(SettingsActivity.this);
                                Intent i = getBaseContext().getPackageManager()
                                        .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                        })
                        .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();


            }
        });

        friendsRequestAlertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored result becomes the field, and the label is redrawn from it.
                friendsRequestAlert = Preferences.getInstance().setFriendsRequestEnabled(SettingsActivity.this, !friendsRequestAlert);
                updateFriendRequestAlert();
            }
        });

        dailyTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Process to get Current Time
                final Calendar c = Calendar.getInstance();
                // The picker opens at the current clock time, not at the saved notification time;
                // the 24-hour mode follows the system setting.
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);

                // Launch Time Picker Dialog
                TimePickerDialog timePickerDialog = new TimePickerDialog(SettingsActivity.this,
                        SettingsActivity.this, hour,minute,
                        DateFormat.is24HourFormat(SettingsActivity.this));
                timePickerDialog.show();
            }
        });

        dailyCheckIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No field holds this flag: the stored value is read and its negation written
                // back, so Preferences is the only source of truth.
                Preferences.getInstance().setDailyNotificationEnabled(SettingsActivity.this,
                        !Preferences.getInstance().isDailyNotificationEnabled(SettingsActivity.this));
                updateDailySettings();
            }
        });

        // Entry animation; onBackPressed plays the reverse pair on exit.
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

    }

    /**
     * Sends both visibility strings with the id and password of the stored user.
     */
    private void updateVisibilityRequest() {
        User cUser = Preferences.getInstance().getConnectedUser();
        LoginServiceImpl.editSettings(this.feelMeterVisibility, this.feelMapVisibility, cUser.userId, cUser.password, new CallbackService<User>() {
            @Override
            public void successResponse(User res) {
                // The server's returned user replaces the stored one, so later getConnectedUser
                // calls see the new visibilities.
                Preferences.getInstance().setConnectedUser(res);
                Toast.makeText(SettingsActivity.this, SettingsActivity.this.getString(R.string.settings_saved), Toast.LENGTH_LONG).show();
            }

            @Override
            public void failureResponse(int status) {
                // On failure only a toast is shown; the fields and labels keep the newly chosen
                // value.
                Toast.makeText(SettingsActivity.this, SettingsActivity.this.getString(R.string.settings_not_saved), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Enabled shows the enabled string in green, disabled shows the disabled string in gray.
     */
    private void updateFriendRequestAlert () {
        if (friendsRequestAlert) {
            friendsRequestAlertText.setText(R.string.settings_enabled);
            friendsRequestAlertText.setTextColor(getResources().getColor(R.color.green_color));
        } else {
            friendsRequestAlertText.setText(R.string.settings_disabled);
            friendsRequestAlertText.setTextColor(Color.GRAY);
        }
    }

    private void updateDailySettings () {
        if (Preferences.getInstance().isDailyNotificationEnabled(SettingsActivity.this)) {
            // Hour and minute are zero-padded to two digits, so hour 7 and minute 5 display as
            // "07:05".
            int hour = Preferences.getInstance().getDailyNotificationHour(SettingsActivity.this);
            int minutes = Preferences.getInstance().getDailyNotificationMinutes(SettingsActivity.this);
            dailyTimeText.setText(String.format("%02d", hour) + ":" + String.format("%02d",minutes));
            dailyCheckIcon.setImageResource(R.drawable.check_enabled);
            dailyTimeText.setVisibility(View.VISIBLE);
        } else {
            // When disabled the time text is hidden entirely and only the unchecked icon shows.
            dailyTimeText.setVisibility(View.GONE);
            dailyCheckIcon.setImageResource(R.drawable.check_disabled);
        }
    }

    /**
     * Bound in onCreate and used by languageRadioButtonCheked and the change listener.
     */
    RadioGroup languageRadioGroup;
    RadioButton radioButtonEnglish;
    RadioButton radioButtonArabic;

    /**
     * Checks the button that matches the saved language, falling back to English for anything not
     * Arabic.
     */
    private void languageRadioButtonCheked() {
        if (Preferences.isAppLanguageArabic(this)) {
            radioButtonArabic.setChecked(true);
        } else {
            radioButtonEnglish.setChecked(true);
        }
    }

    /**
     * Receives the time picked in the dialog opened from the daily-time row.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Hour and minute are stored before setDailyNotification is called; the enabled flag is
        // not touched, so if daily notifications are off, updateDailySettings still hides the
        // time.
        Preferences.getInstance().setDailyNotificationHour(this, hourOfDay);
        Preferences.getInstance().setDailyNotificationMinutes(this, minute);
        Preferences.getInstance().setDailyNotification(this);
        updateDailySettings();
    }

    /**
     * The back button also calls this method, so both exit paths play the same closing animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed so it overrides the transition of the finishing
        // activity.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
}
