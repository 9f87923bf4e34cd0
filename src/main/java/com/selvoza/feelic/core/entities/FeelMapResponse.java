/*
 * Holds one map point: feel percentage, check-in count, time and coordinates.
 */
package com.selvoza.feelic.core.entities;

public class FeelMapResponse {
	public Double feelPerc;
	public Integer feelCheckIn;
	public String displayedTime;
	public Double latitude;
	public Double longitude;
}
