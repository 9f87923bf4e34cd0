/*
 * Serializable named location with latitude and longitude, used as a post's location.
 */
package com.selvoza.feelic.core.entities;

import java.io.Serializable;

public class Place implements Serializable{

	public String locationName;
	public double latitude;
	public double longitude;
}
