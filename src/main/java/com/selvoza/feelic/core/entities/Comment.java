package com.selvoza.feelic.core.entities;

import java.io.Serializable;

public class Comment implements Serializable {
	public User user;
	public String comment;
	public String displayedTime;
	/**
	 * Two separate flags; a comment may have neither one set.
	 */
	public boolean notSent;// the comment was not sent.
	public boolean isSent;// this comment has been sent.
}
