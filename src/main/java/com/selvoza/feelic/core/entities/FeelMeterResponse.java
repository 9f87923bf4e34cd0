package com.selvoza.feelic.core.entities;

import java.util.Date;

/**
 * Model class containing the Today, Week, Month and Year items of FeelMeter web service's response.
 *
 */
public class FeelMeterResponse {
	public FeelMeterResponseItem today;
	public FeelMeterResponseItem week;
	public FeelMeterResponseItem month;
	public FeelMeterResponseItem year;
	/**
	 * Same calendar fields as FeelMeterCalendar, held next to the four period items.
	 */
	public String calendarDate;
	public float calendarPerc;
	public int calendarCheckin;
	public Date calendarDateTime;
}
