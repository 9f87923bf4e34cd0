/*
 * Builds a fixed five-row side menu: home, profile, settings, invite and about. getCount reports
 * five rows, and getView derives each row's background, icon, label and click action from its
 * position alone, so the adapter's empty backing list and getItem never supply row content. Every
 * row except home opens another screen or a share chooser through the host Activity. The home row
 * is drawn on light gray with no click listener, which sets it apart from the white, clickable
 * rows.
 */
package com.selvoza.feelic.activities.home.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.home.activities.SettingsActivity;
import com.selvoza.feelic.activities.home.activities.about.AboutActivity;
import com.selvoza.feelic.activities.profile.ProfileActivity;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;

import java.util.ArrayList;

/**
 * The Menu ListView Adapter.
 */
public class MenuListAdapter extends ArrayAdapter<String> {
    /**
     * Host Activity used to inflate rows, read colors, drawables and strings, and start every
     * screen the rows open.
     */
    private final Activity context;

    /**
     * Takes an Activity rather than a plain Context because the settings row calls
     * startActivityForResult. The backing list stays empty and textViewResourceId is not used for layout;
     * rows come only from getView and getCount.
     */
    public MenuListAdapter(Activity context, int textViewResourceId) {
        super(context, textViewResourceId, new ArrayList<String>());
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so no earlier row's
        // listener or colors carry over, at the cost of one inflation per displayed row.
        View menuItem = LayoutInflater.from(context).inflate(R.layout.home_menu_row_item, parent, false);

        RelativeLayout menuLayout = (RelativeLayout) menuItem.findViewById(R.id.menu_home_layout);
        ImageView menuHome = (ImageView) menuItem.findViewById(R.id.menu_home);
        TextView menuHomeText = (TextView) menuItem.findViewById(R.id.menu_home_text);

        // Only positions 0 to 4 are styled; any other position keeps the layout's defaults with no
        // listener, and getCount keeps positions inside that range.
        if (position == 0) { // menu home

            menuLayout.setBackgroundColor(context.getResources().getColor(R.color.lightGray));
            menuHome.setImageDrawable(context.getResources().getDrawable(R.drawable.menu_home_grey));
            menuHomeText.setText(context.getString(R.string.menu_home));
            // The home row gets no click action.
            menuLayout.setOnClickListener(null);

        } else if (position == 1) { // profile menu

            menuLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            menuHome.setImageDrawable(context.getResources().getDrawable(R.drawable.menu_profile_grey));
            menuHomeText.setText(context.getString(R.string.menu_profile));
            menuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The connected user is read at tap time rather than when the row is built, so
                    // the profile opened is for whoever is signed in at that moment.
                    User cUser = Preferences.getInstance().getConnectedUser();

                    Intent i = new Intent(context, ProfileActivity.class);
                    i.putExtra("user", cUser);
                    context.startActivity(i);
                }
            });

        } else if (position == 2) { // setting menu

            menuLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            menuHome.setImageDrawable(context.getResources().getDrawable(R.drawable.menu_settings_grey));
            menuHomeText.setText(context.getString(R.string.menu_setting));
            menuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, SettingsActivity.class);
                    // Started for a result with request code 3, so the host Activity's
                    // onActivityResult receives the settings outcome under that code.
                    context.startActivityForResult(i, 3);
                }
            });

        } else if (position == 3) { // invite menu

            menuLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            menuHome.setImageDrawable(context.getResources().getDrawable(R.drawable.menu_invite_gray_2));
            menuHomeText.setText(context.getString(R.string.menu_invite));
            menuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plain-text send intent carrying the default invite message; wrapping it in a
                    // chooser lets the user pick the sharing app each time.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invite_default_msg));
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.myfriends_share_feelic)));

                    // Logged as soon as the chooser is launched, so the event counts taps, not
                    // completed shares.
                    Utils.sendEvent(context,Utils.INVITE_FROM_MYFRIENDS, null, null);
                }
            });

        } else if (position == 4) { // about menu

            menuLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            menuHome.setImageDrawable(context.getResources().getDrawable(R.drawable.menu_help_grey));
            menuHomeText.setText(context.getString(R.string.menu_about));
            menuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, AboutActivity.class);
                    context.startActivity(i);
                }
            });
        }

        return menuItem;
    }

    @Override
    public int getCount() {
        // Must match the number of position branches in getView; raising it without adding a
        // branch yields unstyled rows.
        return 5;
    }

    @Override
    public String getItem(int position) {
        // Rows carry no data object, so callers must work from the position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself.
        return position;
    }
}
