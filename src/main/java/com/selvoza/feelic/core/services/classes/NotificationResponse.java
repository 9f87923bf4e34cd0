/*
 * Holds one notification: the users it comes from, the action it refers to, and its text, type and
 * date.
 */
package com.selvoza.feelic.core.services.classes;

import java.util.List;

public class NotificationResponse {


    public List<UserResponse> fromUsers;
    public NotificationActionResponse action;
    public String body;
    public String type;
    public String date;
    public double currentTimeSpent;
}
