// Stand-in for the Appodeal ad SDK, which no registry here serves: it shows no ad and only logs
// each call with its arguments, with the members SetupActivity calls.
package com.appodeal.ads;

import android.app.Activity;
import android.util.Log;

public class Appodeal {

    private static final String TAG = "Appodeal";

    public static void setAutoCache(int adTypes, boolean autoCache) {
        Log.i(TAG, "setAutoCache(" + adTypes + ", " + autoCache + ")");
    }

    public static void initialize(Activity activity, String appKey, int adTypes) {
        Log.i(TAG, "initialize(" + activity + ", " + appKey + ", " + adTypes + ")");
    }

    public static void cache(Activity activity, int adTypes) {
        Log.i(TAG, "cache(" + activity + ", " + adTypes + ")");
    }

    /**
     * Asks for an ad of the given types; this stand-in shows none and answers false.
     */
    public static boolean show(Activity activity, int adTypes) {
        Log.i(TAG, "show(" + activity + ", " + adTypes + ")");
        return false;
    }
}
