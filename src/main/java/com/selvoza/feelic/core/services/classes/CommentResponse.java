/*
 * Holds one comment as public fields: its text, the user who wrote it, a date and a time-spent
 * value.
 */
package com.selvoza.feelic.core.services.classes;

public class CommentResponse {

    public String date;
    public double currentTimeSpent;
    public UserResponse user;
    public String body;
}
