/*
 * Holds the item a notification points at as public fields. It has every field of PostResponse,
 * namely the poster, comments, friend lists, counts, feel state, flags, visibility, status and
 * place, plus picture, userId and name.
 */
package com.selvoza.feelic.core.services.classes;

import java.util.List;

public class NotificationActionResponse {


    public UserResponse user;
    public List<UserResponse> privateFriends;
    public String picture;
    public List<CommentResponse> comments;
    public String status;
    public String locationName;
    public String userId;
    public String name;
    public int feelState;
    public String visibility;
    public String _id;
    public String feelKey;
    public List<UserResponse> feedBacks;
    public int feedbackCount;
    public String postDate;
    public double currentTimeSpent;
    public int commentsCount;
    public List<UserResponse> withFriends;
    public boolean isCommentNotified;
    public boolean isFeedbackNotified;
    public boolean isFeedback;

    /**
     * Latitude and longitude are primitive doubles, so an unset position reads as 0.0 rather than
     * null.
     */
    public double latitude;
    public double longitude;
}
