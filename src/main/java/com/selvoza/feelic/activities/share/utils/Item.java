/*
 * Holds one selectable mood: a display name, a drawable id and a key, plus optional feedback text
 * and enabled and disabled icons that only the six-argument constructor sets.
 */
package com.selvoza.feelic.activities.share.utils;

public class Item{

		public final String name;
		public final int smileyId;
		public final String key;
	
		
		public String keyName;
		public String feedbackMsg;
	
		public int feedbackIconEnabled;
		public int feedbackIconDisabled;
		
		

		

		public Item(String key, String name, int iconId) {
		this.name = name;
		this.smileyId = iconId;
		// Both constructors store the label in key and the key argument in keyName.
		this.key = name;
		this.keyName = key;
		}


		public Item(String key, String name, int smileyId, String feedbackMsg, int feedbackIconDisabled, int feedbackIconEnabled) {
		this.name = name;
		this.smileyId = smileyId;
		this.key = name;
		this.feedbackMsg = feedbackMsg;
		this.feedbackIconEnabled = feedbackIconEnabled;
		this.feedbackIconDisabled = feedbackIconDisabled;
		this.keyName = key;
		}	
	}
