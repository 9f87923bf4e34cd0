/*
 * Fills a fixed five-row list of invite options, each with its own icon, title and description
 * taken from resources. Each call inflates a fresh row; the position alone picks the content, and
 * the list passed to the constructor plays no part in what is shown.
 */
package com.selvoza.feelic.common.fragments.myfriends.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvoza.feelic.R;

import java.util.ArrayList;

public class InviteAdapter extends ArrayAdapter<String> {
 
    private ArrayList<String> inviteList;
    private final Context context;
    
    public InviteAdapter(Context context, int textViewResourceId, ArrayList<String> inviteList) {
        super(context, textViewResourceId, inviteList);
        this.inviteList = inviteList;
        this.context = context; 
    }
        
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	 // No convertView reuse: every row is inflated new, which is cheap at five rows.
    	 LayoutInflater inflater = LayoutInflater.from(context);
         View view = inflater.inflate(R.layout.my_friends_invite_row_item, parent, false);
         ImageView icon = (ImageView) view.findViewById(R.id.invite_row_icon);
         TextView title = (TextView) view.findViewById(R.id.invite_row_title);
         TextView desc = (TextView) view.findViewById(R.id.invite_row_desc);
         // Positions 0 to 4 each map to one invite channel; a position outside that range would
         // show the layout's own defaults, but getCount keeps positions within it.
         if(position == 0){
        	 icon.setImageResource(R.drawable.invite_facebook_icon);
        	 title.setText(context.getString(R.string.invite_facebook_title));
        	 desc.setText(context.getString(R.string.invite_facebook_desc));
         } else if(position == 1){
        	 icon.setImageResource(R.drawable.invite_twitter_icon);
        	 title.setText(context.getString(R.string.invite_twitter_title));
        	 desc.setText(context.getString(R.string.invite_twitter_desc));
         }else if(position == 2){
        	 icon.setImageResource(R.drawable.invite_whatsapp_icon);
        	 title.setText(context.getString(R.string.invite_whatsapp_title));
        	 desc.setText(context.getString(R.string.invite_whatsapp_desc));
         }else if(position == 3){
        	 icon.setImageResource(R.drawable.invite_email_icon);
        	 title.setText(context.getString(R.string.invite_email_title));
        	 desc.setText(context.getString(R.string.invite_email_desc));
         }else if(position == 4){
        	 icon.setImageResource(R.drawable.invite_sms_icon);
        	 title.setText(context.getString(R.string.invite_sms_title));
        	 desc.setText(context.getString(R.string.invite_sms_desc));
         }
        return view;
    }
    
    @Override
    public int getCount() {
    	// The count is fixed at five, however long the list given to the constructor is.
    	return 5;
    }
    
    @Override
    public String getItem(int position) { 
    	return null;
    }
 
    @Override
    public long getItemId(int position) {
    	return position;
    }
}
