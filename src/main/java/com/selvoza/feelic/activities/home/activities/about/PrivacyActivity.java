/*
 * Shows a bundled HTML privacy page in a WebView, with an on-screen back button that behaves like
 * the system back key. onCreate inflates the layout, wires the button, loads whatever URL page()
 * returns and sets the opening animation. onBackPressed plays the mirrored animation when leaving,
 * and subclasses can override page() to show another asset.
 */
package com.selvoza.feelic.activities.home.activities.about;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.selvoza.feelic.R;

/**
 * The Privacy Activity.
 */
public class PrivacyActivity extends Activity {

    ImageButton backButton;
    WebView textContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_activity);

        // find subviews using their id
        backButton = (ImageButton) findViewById(R.id.back_button);
        textContainer = (WebView) findViewById(R.id.text_container);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // load the privacy html page
        textContainer.loadUrl(page());
        // Called right after the activity starts, so these animations apply to how this screen
        // enters and the previous one leaves.
        this.overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
    }

    /**
     * The html page this screen shows.
     */
    protected String page() {
        return "file:///android_asset/html/privacy_en.html";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Must follow super.onBackPressed so the reverse transition applies to the finishing
        // activity.
        this.overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
    }
}
