// Stand-in for the Play services analytics tracker: a hit is taken and sent nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> hit) {
    }
}
