package com.selvoza.feelic.core.entities;

import java.util.ArrayList;

/**
 * Model class containing the calendar and meter data of FeelMeter web service's response.
 *
 */
public class GlobalFeelMeterResponse {

	/**
	 * Stays null if the response has no calendar, since no default list is created.
	 */
	public ArrayList<FeelMeterCalendar> calendar;
	public FeelMeterResponse meter;
	
}
