// Stand-in for com.google.android.gms.analytics.Tracker (Google Play services analytics), which
// no registry here serves. There is no analytics service to send to: hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Takes hits and sends them nowhere.
 */
public class Tracker {

    /**
     * Ignored; the real Tracker tags later hits with it.
     */
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
