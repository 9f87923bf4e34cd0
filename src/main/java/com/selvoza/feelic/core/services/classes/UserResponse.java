/*
 * Holds a user as public fields: identity and account strings, two visibility settings, friend and
 * common-friend lists with counts, and the isFriend, isInvited and isBlocked flags.
 */
package com.selvoza.feelic.core.services.classes;

import java.util.List;

public class UserResponse {


    public String password;

    public String _id;
    public String email;
    public String gender;
    public String pseudo;

    public String feelMeterVisibility;
    public String mapVisibility;

    /**
     * The type nests itself, so each friend or common friend can carry its own lists in turn.
     */
    public List<UserResponse> friends;
    public int friendsCount;
    public String status;
    public String name;
    public String realpass;
    public String facebookId;
    public String picture;
    public String userPicture;
    public String userId;
    public boolean isFriend;
    public boolean isInvited;
    public boolean isBlocked;
    public int commonFriendsCount;
    public List<UserResponse> commonFriends;
}
