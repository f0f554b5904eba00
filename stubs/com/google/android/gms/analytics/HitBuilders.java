// Stand-in for com.google.android.gms.analytics.HitBuilders (Google Analytics for Android, not on
// Maven Central): builds the parameter map of an app-view hit, which Tracker.send then drops.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
