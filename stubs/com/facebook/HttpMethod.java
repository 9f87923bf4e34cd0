// Stand-in for com.facebook.HttpMethod of the Facebook Android SDK 4.x.
package com.facebook;

public enum HttpMethod {
    /**
     * The SDK also has DELETE.
     */
    GET, POST
}
