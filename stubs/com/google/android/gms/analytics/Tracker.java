// Stand-in for com.google.android.gms.analytics.Tracker of Google Play services (Analytics): sent
// hits are kept in a list instead of going to Google.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each sent hit is the builder's map plus the tracker's own fields: "&tid" (tracking id) and "&cd"
 * (screen name, once set). {@link #getHits()} gives them, oldest first.
 */
public class Tracker {

    private final Map<String, String> fields = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        if (trackingId != null) fields.put("&tid", trackingId);
    }

    public synchronized void setScreenName(String screenName) {
        if (screenName == null) fields.remove("&cd");
        else fields.put("&cd", screenName);
    }

    /**
     * The real tracker also adds fields of its own to each hit, such as the client id, before
     * sending it.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) hit.put(e.getKey(), e.getValue());
            }
        }
        hits.add(Collections.unmodifiableMap(hit));
    }

    /** Not in the real API: the hits sent so far. */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
    }
}
