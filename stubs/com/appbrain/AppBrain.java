// Stand-in for the AppBrain ad SDK, which no registry here serves: it shows no ad and only logs
// each call with its arguments, with the members SetupActivity calls.
package com.appbrain;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class AppBrain {

    private static final String TAG = "AppBrain";

    private static final Ads ADS = new Ads();

    public static void init(Context context) {
        Log.i(TAG, "init(" + context + ")");
    }

    public static Ads getAds() {
        return ADS;
    }

    public static class Ads {
        /**
         * Offers an interstitial; this stand-in shows none and answers false.
         */
        public boolean maybeShowInterstitial(Activity activity) {
            Log.i(TAG, "maybeShowInterstitial(" + activity + ")");
            return false;
        }
    }
}
