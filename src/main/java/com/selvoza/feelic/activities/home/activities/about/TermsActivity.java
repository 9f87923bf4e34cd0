package com.selvoza.feelic.activities.home.activities.about;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.selvoza.feelic.R;

/**
 * The Terms Activity: the terms of use page, shown like PrivacyActivity (same layout).
 */
public class TermsActivity extends Activity {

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

        // load the terms html page
        textContainer.loadUrl("file:///android_asset/html/terms_en.html");
        this.overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
    }
}
