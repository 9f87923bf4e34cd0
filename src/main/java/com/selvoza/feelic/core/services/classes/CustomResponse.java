/*
 * Flat holder of public fields: an ip, a message, a path and three int counts.
 */
package com.selvoza.feelic.core.services.classes;

public class CustomResponse {

    public String ip;

    public String message;
    public int count;
    public String path;
    public int invitationsCount;
    public int globalCount;
}
