/*
 * Reuses PrivacyActivity's page display and swaps only the asset HTML that page() returns.
 */
package com.selvoza.feelic.activities.home.activities.about;

/**
 * The Terms Activity: the terms of use page, shown as PrivacyActivity shows its page.
 */
public class TermsActivity extends PrivacyActivity {

    @Override
    protected String page() {
        return "file:///android_asset/html/terms_en.html";
    }
}
