/*
 * Serializable post record with its author, status text, feel state, location, visibility, comment
 * and feedback counts, and the users and comments tied to it. It has no logic; the fields are
 * filled and read directly.
 */
package com.selvoza.feelic.core.entities;

import java.io.Serializable;
import java.util.List;

public class Post implements Serializable {
	public List<User> privateFriends;
	public String postId;
	public User user;
	public String status;
	public Place location; 
	public int feelState;
	public String feelKey;
	public String displayedTime;
	public boolean isInFacebook;
	public String visibility;
	public int commentCount;
	public int feedbackCount;
	public List<User> withFriends;
	public List<User> feedBacks;
	public List<Comment> comments;
	public boolean isFeedbackNotified;
	public boolean isCommentNotified;
	/**
	 * the user make a feedback.
	 */
	public boolean isFeedback;
}
