/*
 * Lets the user tag a nearby place, found from coordinates passed by the caller, or remove the
 * existing tag. initData reads the coordinates and starts initWebView, which loads a local HTML
 * page with JavaScript enabled. When the page finishes it calls the page's getNearestMosques
 * function. The page sends its results back as a navigation URL, which shouldOverrideUrlLoading
 * intercepts and parses into Place objects. initData(places) then refreshes the list, and a tapped
 * row is returned as "result" with RESULT_OK. Untag returns RESULT_CANCELED with "untag" set to
 * true.
 */
package com.selvoza.feelic.activities.share.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.core.entities.Place;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class AddTagLocationActivity extends Activity {

    ListView listView;
    /**
     * Parallel to locationsString: row position n in the list is locations.get(n).
     */
    ArrayList<Place> locations = new ArrayList<>();
    ArrayList<String> locationsString = new ArrayList<>();
    ArrayAdapter<String> adapter;
    RelativeLayout mainLayout;
    WebView webview;
    Button cancelButton;
    Button unTagButton;
    TextView mCheckLocationTxv;
    ProgressBar mProgress;

    /**
     * Passed to the page's JavaScript; both are 0.0 when the caller gave no extras.
     */
    double longitude;
    double latitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_taglocation_activity);
        listView = (ListView) findViewById(R.id.list_view);
        mCheckLocationTxv = (TextView) findViewById(R.id.check_location_msg);

        cancelButton = (Button) findViewById(R.id.cancel_button);
        unTagButton = (Button) findViewById(R.id.untag_button);
        webview = (WebView) findViewById(R.id.webview);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);

        // Must run before the adapter is built, because initData replaces locationsString and the
        // adapter has to hold the new instance.
        initData();

        adapter = new ArrayAdapter<>(this, R.layout.add_taglocation_row, R.id.location_text, locationsString);

        listView.setDivider(getResources().getDrawable(R.drawable.grey_row_divider));
        listView.setDividerHeight(1);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Row positions match locations because setDisplayedLocations fills
                // locationsString from it in the same order.
                Place p = locations.get(position);

                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", p);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        unTagButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("untag", true);
                // A separate result code and the "untag" flag let the caller tell removal apart
                // from a plain cancel, which carries no data.
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }
        });

        overridePendingTransition(R.anim.activity_open_translate_vertical, R.anim.activity_close_scale);
    }

    public void initData() {

        Intent i = getIntent();
        longitude = i.getDoubleExtra("longitude", 0.0);
        latitude = i.getDoubleExtra("latitude", 0.0);
        locations = new ArrayList<>();
        locationsString = new ArrayList<>();

        initWebView();

    }

    public void initData(ArrayList<Place> places) {
        // The parsed list replaces the field wholesale; the row strings are rebuilt from it next.
        locations = places;
        setDisplayedLocations();
        adapter.notifyDataSetChanged();
    }

    public void setDisplayedLocations() {
        // Cleared and refilled in place rather than reassigned, so the ArrayAdapter keeps seeing
        // the list it was built with.
        locationsString.clear();

        // A lone "Elf" entry shows the check-location message instead of the list
        if (locations.size() == 1 && "Elf".equals("" + locations.get(0).locationName.trim())) {
            listView.setVisibility(View.GONE);
            mCheckLocationTxv.setVisibility(View.VISIBLE);
        } else {
            for (Place p : locations) {
                locationsString.add(p.locationName);
            }

            listView.setVisibility(View.VISIBLE);
            mCheckLocationTxv.setVisibility(View.GONE);
        }
    }

    public void initWebView() {

        // The spinner stays visible until the page reports places through shouldOverrideUrlLoading
        // or the activity stops.
        startSpinnerActivity();

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAllowFileAccess(false);
        webview.getSettings().setAppCacheEnabled(false);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setDatabaseEnabled(false);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setGeolocationEnabled(false);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webview.getSettings().setLightTouchEnabled(false);
        webview.getSettings().setLoadWithOverviewMode(false);
        webview.getSettings().setNeedInitialFocus(false);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webview.getSettings().setSaveFormData(false);
        webview.getSettings().setSavePassword(false);
        webview.getSettings().setSupportMultipleWindows(false);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Coordinates are concatenated as Java double text, e.g. latitude 48.85 and
                // longitude 2.35 give getNearestMosques(48.85, 2.35,'Auto','').
                webview.loadUrl("javascript:getNearestMosques(" + latitude + ", " + longitude + ",'Auto','')");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Navigation to the page itself is ignored; any other URL is treated as a result
                // message.
                if (!url.endsWith("places_en.html"))
                    try {
                        // Example: a decoded URL "x[place]Cafe;48.85;2.35[place]Park;48.86;2.34"
                        // splits into "x", "Cafe;48.85;2.35" and "Park;48.86;2.34".
                        String[] places_str = URLDecoder.decode(url, "UTF-8").split("\\[place\\]");

                        // This local list shadows the field; it reaches the field only through
                        // initData(places).
                        ArrayList<Place> locations = new ArrayList<>();

                        // Index 0 is whatever precedes the first marker, so parsing starts at 1; a
                        // URL with no marker yields an empty list.
                        for (int i = 1; i < places_str.length; i++) {
                            String[] place_array = places_str[i].split("\\;");

                            Place p = new Place();
                            p.locationName = place_array[0];
                            // Each record needs name, latitude and longitude separated by ";";
                            // only the encoding exception is caught here.
                            p.latitude = Double.parseDouble(place_array[1]);
                            p.longitude = Double.parseDouble(place_array[2]);

                            locations.add(p);
                        }

                        stopSpinnerActivity();

                        initData(locations);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                // Returning true for every URL keeps the WebView on the local page instead of
                // navigating to the result URL.
                return true;
            }
        });

        // The request is asynchronous, so results arrive after onCreate has already built the
        // adapter.
        webview.loadUrl("file:///android_asset/html/places_en.html");
    }

    private void startSpinnerActivity() {
        mProgress.setVisibility(View.VISIBLE);
    }

    private void stopSpinnerActivity() {
        mProgress.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Hides a spinner left visible if the page never reported results before the activity
        // stopped.
        stopSpinnerActivity();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Reverses the opening animation pair used in onCreate.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate_vertical);
    }
}
