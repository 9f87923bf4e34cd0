/*
 * Groups four lists of UserResponse: people, invitations received, nearby users and friends.
 */
package com.selvoza.feelic.core.services.classes;

import java.util.List;

public class ListUserResponse {

    public List<UserResponse> people;
    public List<UserResponse> invitationsReceived;
    public List<UserResponse> nearby;
    public List<UserResponse> friends;
}
