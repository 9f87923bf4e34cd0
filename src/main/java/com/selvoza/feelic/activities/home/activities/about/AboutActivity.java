/*
 * Shows the about screen and wires its three controls. The version line is read from the package
 * manager. The back button goes through the same path as the system back key. The two text links
 * each start a page activity. The enter and leave animations are paired: onCreate slides this
 * screen in while the previous one scales, and onBackPressed plays the reverse pair, so leaving
 * mirrors arriving.
 */
package com.selvoza.feelic.activities.home.activities.about;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvoza.feelic.R;

/**
 * The About Activity, opened from the side menu: the app name and version, and the way to the
 * terms of use and the privacy policy.
 */
public class AboutActivity extends Activity {

    ImageButton backButton;
    TextView versionText;
    TextView termsButton;
    TextView privacyButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, or every lookup below returns null
        // and the listener setup fails.
        setContentView(R.layout.about_activity);

        // find subviews using their id
        backButton = (ImageButton) findViewById(R.id.back_button);
        versionText = (TextView) findViewById(R.id.about_version);
        termsButton = (TextView) findViewById(R.id.about_terms_btn);
        privacyButton = (TextView) findViewById(R.id.about_privacy_btn);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This goes through onBackPressed rather than finish, so the closing animation
                // pair is applied exactly as for the system back key.
                onBackPressed();
            }
        });

        versionText.setText(getVersionName());

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, TermsActivity.class));
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, PrivacyActivity.class));
            }
        });

        // Called at the end of onCreate so this opening uses the slide-in pair instead of the
        // default transition.
        this.overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
    }

    /**
     * Builds the label as "Version " followed by the manifest versionName. When the name is unset,
     * or the lookup throws, it returns an empty string, which leaves the text view blank.
     */
    private String getVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info.versionName != null) {
                return "Version " + info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the own package is always installed
        }
        return "";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This must follow super.onBackPressed, which finishes the activity; the call then
        // replaces the default exit animation with the reverse of the opening pair.
        this.overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
    }
}
