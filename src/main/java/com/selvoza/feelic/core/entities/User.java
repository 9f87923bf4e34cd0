/*
 * Serializable user record with identity, credentials, visibility settings, relationship flags,
 * counts and nested friend lists. It has no logic.
 */
package com.selvoza.feelic.core.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class User implements Serializable {

	public String pseudo;

	/**
	 * user fb id to access to facebook info.
	 */
	public String facebookId;
	/**
	 * user server id.
	 */
	public String userId;
	public String email;
	public String realpass;
	public String gender;
	public String status;
	public boolean isFriend;
	public boolean isBlocked;
	/**
	 * Sent together with userId on the service calls made by UserListView.
	 */
	public String password;
	public String name;
	public String feelmeterVisibility;
	public String mapVisibililty;
	public int friendsCount;
	public int commonFriendsCount;
	public List<User> friends;
	public List<User> commonFriends;
	public boolean isInvited;
	public String picture;
	public ArrayList<String> fbFriends;
	/**
	 * Plain selection flags; nothing in this class sets or reads them.
	 */
	public boolean isSelected;
	public boolean isPrivateSelected;
}
