/*
 * Shows a list of invite channels and, when a row is tapped, starts a share or messaging activity
 * for that row's position and records an analytics event through Utils. Rows map to channels by
 * fixed position, 0 to 4. The invite text comes from string resources.
 */
package com.selvoza.feelic.common.fragments.myfriends.classes;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.common.fragments.myfriends.adapters.InviteAdapter;
import com.selvoza.feelic.core.preferences.Utils;

import java.util.ArrayList;

public class InviteFragment extends Fragment {

	InviteAdapter adapter;
	ListView listView;
	/**
	 * Starts empty and is handed to the adapter as its backing list; nothing in this class adds to
	 * it.
	 */
	ArrayList<String> inviteList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inviteList = new ArrayList<String>();
		View view = inflater.inflate(R.layout.add_friends_invite_fragment, container, false);
		listView = (ListView) view.findViewById(R.id.list_view);
		// The second argument is the list view's id, passed where ArrayAdapter-style constructors
		// usually take a row layout resource.
		adapter = new InviteAdapter(getActivity(), R.id.list_view, inviteList);
		listView.setDivider(getResources().getDrawable(R.drawable.grey_row_divider));
		listView.setDividerHeight(1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Position 0 only logs and records its event; it starts no activity, unlike
				// positions 1 to 4.
				if (position == 0) {
					Log.e("TAG error", "InviteFragment: FacebookDialog");
					Utils.sendEvent(getActivity(), 
							Utils.INVITE_EVENT_CATEGORY,
							Utils.INVITE_EVENT_ACTION_FACEBOOK,null);
				} else if (position == 1) {
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					// This custom MIME type limits the chooser to apps that declare it, so a
					// device without such an app has no target.
					shareIntent.setType("application/twitter");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_twitter_msg));
					// Each event is recorded only after startActivity returns, so a launch that
					// throws records nothing.
					startActivity(shareIntent);
					Utils.sendEvent(getActivity(), 
							Utils.INVITE_EVENT_CATEGORY,
							Utils.INVITE_EVENT_ACTION_TWITTER,null);
				} else if (position == 2) {
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					// Pins the intent to a single package, so only that app can receive the text.
					shareIntent.setPackage("com.whatsapp");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_sms_msg));
					startActivity(shareIntent);
					Utils.sendEvent(getActivity(), 
							Utils.INVITE_EVENT_CATEGORY,
							Utils.INVITE_EVENT_ACTION_WHATSAPP,null);
				} else if (position == 3) {
					Intent i = new Intent(Intent.ACTION_SEND);
					// The "message/rfc822" type narrows the targets to email clients, which read
					// the subject and body extras.
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_email_msg_title));
					i.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_email_msg_body));
					startActivity(i);
					Utils.sendEvent(getActivity(), 
							Utils.INVITE_EVENT_CATEGORY,
							Utils.INVITE_EVENT_ACTION_MAIL,null);
				} else if (position == 4) {
					// ACTION_VIEW with the "vnd.android-dir/mms-sms" type opens the messaging
					// app's composer, which prefills its text from the "sms_body" extra.
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.putExtra("sms_body", getString(R.string.invite_sms_msg));
					sendIntent.setType("vnd.android-dir/mms-sms");
					startActivity(sendIntent);
					Utils.sendEvent(getActivity(), 
							Utils.INVITE_EVENT_CATEGORY,
							Utils.INVITE_EVENT_ACTION_MESSAGE,null);
				}

			}
		});
		return view;
	}
	 
}
