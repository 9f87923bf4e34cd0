// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services (GCM):
// hands out locally made registration tokens, no network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * register gives a token made here (one per sender id and app, kept until unregister); a test can
 * read it back with {@link #getRegistrationId()}. getMessageType reads the "message_type" extra of
 * the received intent, "gcm" when absent, as GCM does.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;
    private static String registrationId;

    private GoogleCloudMessaging() {
    }

    /**
     * The context is ignored here.
     */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * This method never blocks and never throws IOException, while GCM's register does network I/O
     * and throws IOException when it fails.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null) {
            throw new IllegalArgumentException("No senderIds");
        }
        synchronized (GoogleCloudMessaging.class) {
            if (registrationId == null) {
                registrationId = "standin-gcm:" + UUID.randomUUID().toString().replace("-", "");
            }
            return registrationId;
        }
    }

    public void unregister() throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            registrationId = null;
        }
    }

    public String getMessageType(Intent intent) {
        if (intent == null) return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /** Not in the real API: the token register handed out, or null. */
    public static synchronized String getRegistrationId() {
        return registrationId;
    }
}
