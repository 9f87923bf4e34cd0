/*
 * Shows a panel for choosing how often quote notifications arrive: none, one or five. On Lollipop
 * and later the panel opens with a circular reveal animation. onCreateView inflates the layout,
 * finds the views, attaches listeners and then checks the radio button that matches the stored
 * preference, in that order, because each step uses fields set by the one before. Each click
 * stores the choice in Preferences and cancels or schedules alarms through Alarm. Tapping the
 * close button or the background removes the fragment.
 */
package com.selvoza.feelic.common.fragments.quotes_settings.classes;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.selvoza.feelic.R;
import com.selvoza.feelic.core.notifications.Alarm;
import com.selvoza.feelic.core.preferences.Preferences;

public class QuoteSettingsFragment extends Fragment implements View.OnClickListener{
	
	ViewFlipper mViewFlipper;
	RadioGroup mRadioGroup;
	RadioButton mRadioButtonNone;
	RadioButton mRadioButtonFiveQuotes;
	RadioButton mRadioButtonOneQuote;
	
	RelativeLayout mQuotesSettingsLayout;
	ImageView mCloseButton;
	
	/**
	 * Holds the host activity that Preferences and Alarm need. It comes from the constructor
	 * argument or is filled in onCreateView.
	 */
	Activity context;
	
	public QuoteSettingsFragment() {
		context = getActivity();
	}
	
	/**
	 * The system recreates fragments through the no-argument constructor, so after recreation this
	 * field is only filled by the fallback in onCreateView.
	 */
	@SuppressLint("ValidFragment")
	public QuoteSettingsFragment(Activity context) {
		this.context = context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (context == null) {
			context =getActivity(); 
		}
		final View view = inflater.inflate(R.layout.quotes_settings_fragment, container, false);
		
		initialize(view);
		initListeners();
		initRadioButton();
		
		// The listener waits for the first layout so that the width and height are nonzero. It
		// removes itself so that the reveal runs only once.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {
						v.removeOnLayoutChangeListener(this);
						circularRevealAnimation(view);
				}
			});
		
		return view;
	}
	
	/**
	 * The reveal starts at the centre of the view with a final radius equal to the larger side.
	 * For a 1080x1920 view, the centre is (540, 960) and the radius is 1920, which is more than
	 * the half-diagonal of about 1101, so the circle covers every corner.
	 */
	private void circularRevealAnimation(final View rootLayout) {
		int cx = rootLayout.getWidth() / 2;
		int cy = rootLayout.getHeight() / 2;
		float finalRadius = Math.max(rootLayout.getWidth(), rootLayout.getHeight());
		Animator circularReveal = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			circularReveal = ViewAnimationUtils.createCircularReveal(rootLayout, cx, cy, 0, finalRadius);
		circularReveal.setDuration(700);
		rootLayout.setVisibility(View.VISIBLE);
		circularReveal.start();
	}

	private void initRadioButton() {
		// A stored value of "one" or "five" checks the matching button. Any other value, including
		// null, checks None, because equals is called on the literal.
		if("one".equals(Preferences.getTypeOfAlarmService(context)))
			mRadioButtonOneQuote.setChecked(true);
		else if("five".equals(Preferences.getTypeOfAlarmService(context)))
			mRadioButtonFiveQuotes.setChecked(true);
		else
			mRadioButtonNone.setChecked(true);
	}

	private void initialize(View view) {
		mQuotesSettingsLayout = (RelativeLayout)view.findViewById(R.id.layout_quotes_settings);
		mCloseButton = (ImageView)view.findViewById(R.id.quotes_settings_close_button);
		mRadioGroup = (RadioGroup)view.findViewById(R.id.qoutes_notification_group_button);
		mViewFlipper = (ViewFlipper)view.findViewById(R.id.quotes_settings_view_flipper);
		mRadioButtonNone = (RadioButton)view.findViewById(R.id.quotes_notification_none);
		mRadioButtonOneQuote = (RadioButton)view.findViewById(R.id.quotes_notification_one);
		mRadioButtonFiveQuotes = (RadioButton)view.findViewById(R.id.quotes_notification_five);
	}

	private void initListeners() {
		mRadioButtonNone.setOnClickListener(this);
		mRadioButtonOneQuote.setOnClickListener(this);
		mRadioButtonFiveQuotes.setOnClickListener(this);
		mCloseButton.setOnClickListener(this);
		// The background layout also gets this listener, so tapping outside the options closes the
		// panel through onClick.
		mQuotesSettingsLayout.setOnClickListener(this);
	}
	
	@Override
	public void onDestroyView() {
		Log.e("QUOTESETTINGSFRAGMENT", "ONDESTROY");
		super.onDestroyView();
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
	}


	@Override
	public void onClick(View v) {
		Log.e("click", "close button");
		// An Alarm is created on every click, including the clicks that only close the panel.
		Alarm alarm = new Alarm(context);
		if(v.getId() == R.id.quotes_settings_close_button || v.getId() == R.id.layout_quotes_settings){
			
			// Removes this fragment through the host activity's support fragment manager.
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		} else if(R.id.quotes_notification_none == v.getId()){
			// Each option first stores the string that initRadioButton reads back, and then
			// changes the scheduled alarms.
			Preferences.setTypeOfAlarmService(context, "none");
			alarm.cancelAlarm(context);
		} else if(R.id.quotes_notification_one == v.getId()){
			Preferences.setTypeOfAlarmService(context, "one");
			alarm.setOneAlarm(context);
		}else if(R.id.quotes_notification_five == v.getId()){
			Preferences.setTypeOfAlarmService(context, "five");
			alarm.setFiveAlarm(context);
		}
		
	}
	

}
