// Stand-in for the StartApp ad SDK, which is not rebuilt here: no splash ad shows, it only logs.
package com.startapp.android.publish;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class StartAppAd {

    public static void showSplash(Activity activity, Bundle savedInstanceState) {
        Log.i("StartApp", "showSplash " + activity.getLocalClassName());
    }
}
