package com.selvoza.feelic.core.entities;

import java.util.List;

public class Notification {

	/**
	 * user who created a post that this user commented or offered a feedback.
	 */
	public User user;
	/**
	 * the users that commented or offered a feedback
	 */
	public List<User> fromUsers;
	
	public Post post;
	/**
	 * comment, feedback.
	 */
	public String notification;
	
	/**
	 * type and notification are free strings; no values are checked here.
	 */
	public String type;
	
	public String displayedTime; 
}
