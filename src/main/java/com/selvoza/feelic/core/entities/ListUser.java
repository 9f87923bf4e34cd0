/*
 * Groups users as friends, received invitations, nearby users and other people. Each list starts
 * empty, so callers can add to it without null checks.
 */
package com.selvoza.feelic.core.entities;

import java.util.ArrayList;
import java.util.List;

public class ListUser {
	
	
	public ListUser() {
		friends = new ArrayList<User>();
		invitationsReceived = new ArrayList<User>();
		nearby = new ArrayList<User>();
		people = new ArrayList<User>();
	}
	
	public List<User> friends ;
    public List<User> invitationsReceived;
    public List<User> nearby;
    public List<User> people;

}
