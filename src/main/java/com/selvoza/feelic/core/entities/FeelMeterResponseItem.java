package com.selvoza.feelic.core.entities;

import java.util.List;

/**
 * Model class containing the data of the item type for Today, Week, Month and Year in FeelMeter web service's response.
 *
 */
public class FeelMeterResponseItem {
	public List<Double> stats;
	/**
	 * Null when the response omits it, not 0.
	 */
	public Double sumStats;
}
