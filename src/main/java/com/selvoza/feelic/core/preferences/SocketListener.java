/*
 * Receives an id, or null, when a socket event arrives.
 */
package com.selvoza.feelic.core.preferences;

public interface SocketListener {
    public void didReceiveEvent(String userId);
}
