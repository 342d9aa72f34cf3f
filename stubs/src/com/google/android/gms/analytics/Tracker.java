/*
 * Stand-in for the analytics library (a service that is not rebuilt here): takes hits and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {

    Tracker() {
    }

    public void send(Map<String, String> hit) {
    }
}
