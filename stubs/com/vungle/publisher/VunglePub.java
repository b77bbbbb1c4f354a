// Stand-in for the Vungle publisher SDK, which no registry here serves: it plays no ad and only
// logs each call with its arguments, with the members SetupActivity calls.
package com.vungle.publisher;

import android.content.Context;
import android.util.Log;

public class VunglePub {

    private static final String TAG = "VunglePub";

    private static final VunglePub INSTANCE = new VunglePub();

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId) {
        Log.i(TAG, "init(" + context + ", " + appId + ")");
    }

    public void onResume() {
        Log.i(TAG, "onResume()");
    }

    public void onPause() {
        Log.i(TAG, "onPause()");
    }

    public void playAd() {
        Log.i(TAG, "playAd()");
    }
}
