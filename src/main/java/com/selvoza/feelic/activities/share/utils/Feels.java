/*
 * Builds the three mood catalogues that a share screen picks from: upward, neutral and downward
 * entries. Each entry is an Item that pairs a fixed English key with a localized label and a
 * drawable. initItems fills the shared static lists in place, so every reader sees the same
 * objects and must call it before reading them. It first empties all three lists, then picks one
 * of two label sets based on the app language and the default user's gender. Keys, order and icons
 * are the same in both sets; only the labels differ.
 */
package com.selvoza.feelic.activities.share.utils;

import android.content.Context;

import com.selvoza.feelic.R;
import com.selvoza.feelic.core.preferences.Preferences;

import java.util.ArrayList;

public class Feels {
	
	
	/**
	 * These are shared, mutable lists that other classes read directly. They stay empty until
	 * initItems runs, are rebuilt in place on each call, and hold nine entries each afterwards.
	 */
	public static ArrayList<Item> items_up = new ArrayList<Item>();
	public static ArrayList<Item> items_neutral = new ArrayList<Item>();
	public static ArrayList<Item> items_down = new ArrayList<Item>();
	/**
	 * Matches the key of the first upward entry, so it names an item that initItems always creates
	 * in either branch.
	 */
	public static String DEFAULT_FEEL = "happy";
	/**
	 * Default state value paired with DEFAULT_FEEL; nothing in this class reads it.
	 */
	public static int DEFAULT_FEEL_STATE = 2;
	
	/**
	 * Labels are resolved once from the given Context's resources, so a change of language or
	 * default user shows only after another call.
	 */
	public static void initItems(Context mContext){
		
		// Clearing first keeps a repeated call from appending a second set of nine entries to each
		// list.
		items_up.clear();
		items_neutral.clear();
		items_down.clear();

		// Feminine label resources are used only when the app language is Arabic and the default
		// user's gender is exactly "female". Writing "female".equals(...) also yields false for a
		// null gender instead of throwing. Any other combination, for example Arabic with "male",
		// falls to the else branch.
		if(Preferences.isAppLanguageArabic(mContext) && "female".equals(Preferences.getDefaultUser(mContext).gender)){
			

			// Uses the same keys, order and icons as the else branch and only swaps in the _f
			// string resources, so code that matches on keyName behaves the same whichever branch
			// ran.
			items_up.add(new Item("happy", mContext.getString(R.string.happy_f), R.drawable.happy7));
			items_up.add(new Item("free", mContext.getString(R.string.free_f), R.drawable.free7));
			items_up.add(new Item("motivated", mContext.getString(R.string.motivated_f), R.drawable.motivated7));
			items_up.add(new Item("proud", mContext.getString(R.string.proud_f), R.drawable.proud7));
			items_up.add(new Item("loved", mContext.getString(R.string.loved_f), R.drawable.loved7));
			items_up.add(new Item("unique", mContext.getString(R.string.unique_f), R.drawable.unique7));
			items_up.add(new Item("excited", mContext.getString(R.string.excited_f), R.drawable.excited7));
			items_up.add(new Item("peacefull", mContext.getString(R.string.peaceful_f), R.drawable.peacefull7));
			items_up.add(new Item("wonderful", mContext.getString(R.string.wonderful_f), R.drawable.wonderfull7));

			// Nine neutral entries, laid out the same way as the upward list.
			items_neutral.add(new Item("nothing", mContext.getString(R.string.nothing_f), R.drawable.nothing7));
			items_neutral.add(new Item("don't care", mContext.getString(R.string.dontcare_f), R.drawable.dontcare7));
			items_neutral.add(new Item("ninja", mContext.getString(R.string.ninja_f), R.drawable.ninja7));
			items_neutral.add(new Item("sleepy", mContext.getString(R.string.sleepy_f), R.drawable.sleepy7));
			items_neutral.add(new Item("random", mContext.getString(R.string.random_f), R.drawable.random7));
			items_neutral.add(new Item("tired", mContext.getString(R.string.tired_f), R.drawable.tired7));
			items_neutral.add(new Item("surprised", mContext.getString(R.string.surprised_f), R.drawable.surprised7));
			items_neutral.add(new Item("curious", mContext.getString(R.string.curious_f), R.drawable.curious7));
			items_neutral.add(new Item("confused", mContext.getString(R.string.confused_f), R.drawable.confused7));

			items_down.add(new Item("sad", mContext.getString(R.string.sad_f), R.drawable.sad7));
			items_down.add(new Item("bored", mContext.getString(R.string.bored_f), R.drawable.bored7));
			items_down.add(new Item("lonely", mContext.getString(R.string.lonely_f), R.drawable.lonely7));
			items_down.add(new Item("sick", mContext.getString(R.string.sick_f), R.drawable.sick7));
			items_down.add(new Item("disappointed", mContext.getString(R.string.disappointed_f), R.drawable.disappointed7));
			items_down.add(new Item("heartbroken", mContext.getString(R.string.heartbroken_f), R.drawable.heartbroken7));
			items_down.add(new Item("stressed", mContext.getString(R.string.stressed_f), R.drawable.stressed7));
			items_down.add(new Item("scared", mContext.getString(R.string.scared_f), R.drawable.scared7));
			items_down.add(new Item("angry", mContext.getString(R.string.angry_f), R.drawable.angry7));
		
		
		}else{
	
			// Default labels, used for every other language and for Arabic when the user is not
			// female.
			items_up.add(new Item("happy", mContext.getString(R.string.happy), R.drawable.happy7));
			items_up.add(new Item("free", mContext.getString(R.string.free), R.drawable.free7));
			items_up.add(new Item("motivated", mContext.getString(R.string.motivated), R.drawable.motivated7));
			items_up.add(new Item("proud", mContext.getString(R.string.proud), R.drawable.proud7));
			items_up.add(new Item("loved", mContext.getString(R.string.loved), R.drawable.loved7));
			items_up.add(new Item("unique", mContext.getString(R.string.unique), R.drawable.unique7));
			items_up.add(new Item("excited", mContext.getString(R.string.excited), R.drawable.excited7));
			items_up.add(new Item("peacefull", mContext.getString(R.string.peaceful), R.drawable.peacefull7));
			items_up.add(new Item("wonderful", mContext.getString(R.string.wonderful), R.drawable.wonderfull7));

			items_neutral.add(new Item("nothing", mContext.getString(R.string.nothing), R.drawable.nothing7));
			items_neutral.add(new Item("don't care", mContext.getString(R.string.dontcare), R.drawable.dontcare7));
			items_neutral.add(new Item("ninja", mContext.getString(R.string.ninja), R.drawable.ninja7));
			items_neutral.add(new Item("sleepy", mContext.getString(R.string.sleepy), R.drawable.sleepy7));
			items_neutral.add(new Item("random", mContext.getString(R.string.random), R.drawable.random7));
			items_neutral.add(new Item("tired", mContext.getString(R.string.tired), R.drawable.tired7));
			items_neutral.add(new Item("surprised", mContext.getString(R.string.surprised), R.drawable.surprised7));
			items_neutral.add(new Item("curious", mContext.getString(R.string.curious), R.drawable.curious7));
			items_neutral.add(new Item("confused", mContext.getString(R.string.confused), R.drawable.confused7));

			items_down.add(new Item("sad", mContext.getString(R.string.sad), R.drawable.sad7));
			items_down.add(new Item("bored", mContext.getString(R.string.bored), R.drawable.bored7));
			items_down.add(new Item("lonely", mContext.getString(R.string.lonely), R.drawable.lonely7));
			items_down.add(new Item("sick", mContext.getString(R.string.sick), R.drawable.sick7));
			items_down.add(new Item("disappointed", mContext.getString(R.string.disappointed), R.drawable.disappointed7));
			items_down.add(new Item("heartbroken", mContext.getString(R.string.heartbroken), R.drawable.heartbroken7));
			items_down.add(new Item("stressed", mContext.getString(R.string.stressed), R.drawable.stressed7));
			items_down.add(new Item("scared", mContext.getString(R.string.scared), R.drawable.scared7));
			items_down.add(new Item("angry", mContext.getString(R.string.angry), R.drawable.angry7));
		}
	
	}
	
}
