/*
 * Holds one post as public fields: its author, private and withFriends lists, comments and
 * feedback users with their counts, feel state, place, visibility and status.
 */
package com.selvoza.feelic.core.services.classes;

import java.util.List;

public class PostResponse {


    public UserResponse user;
    public List<UserResponse> privateFriends;
    public List<CommentResponse> comments;
    /**
     * The counts are stored apart from the lists, and nothing here keeps them equal to the lists'
     * sizes.
     */
    public int feedbackCount;
    public String locationName;
    public String feelKey;
    public boolean isCommentNotified;
    public int commentsCount;
    public List<UserResponse> feedBacks;
    public String _id;
    public int feelState;
    public double latitude;
    public double longitude;
    public List<UserResponse> withFriends;
    public boolean isFeedbackNotified;
    public boolean isFeedback;
    public String status;
    public double currentTimeSpent;
    public String visibility;
    public String postDate;

}
