// Stand-in for com.google.android.gms.analytics.HitBuilders of Google Play services (Analytics).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Builders of hit maps, with the Measurement Protocol keys ("&t", "&ec", "&ea", "&el"). */
public class HitBuilders {

    /** A screen view hit (the old name of ScreenViewBuilder). */
    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> m = new HashMap<String, String>();
            m.put("&t", "screenview");
            return m;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> m = new HashMap<String, String>();

        public EventBuilder() {
            m.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        private EventBuilder set(String key, String value) {
            if (value == null) m.remove(key);
            else m.put(key, value);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(m);
        }
    }
}
