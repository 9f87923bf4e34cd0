package com.selvoza.feelic.core.entities;

import java.util.Date;

/**
 * Model class containing the data of the item type for Calendar in FeelMeter web service's response.
 *
 */
public class FeelMeterCalendar {
	/**
	 * Keeps the day both as text and as a Date. Nothing here keeps the two in step.
	 */
	public String calendarDate;
	public float calendarPerc;
	public int calendarCheckin;
	public Date calendarDateTime;
}
