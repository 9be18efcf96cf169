/*
 * An Application subclass whose static helpers lazily create and cache shared preferences, one
 * shared editor, asset typefaces and the dp-to-pixel factor. Each getter builds its value on first
 * call from the Context given and returns that same object afterwards. getTracker instead builds a
 * new analytics tracker on every call.
 */
package net.nortenex.cleaner.helpers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import net.nortenex.cleaner.R;

public class Statics extends Application {

    /**
     * Static caches living for the whole process; the first Context passed decides their values.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor edit;

    /**
     * -1 marks the factor as not yet computed.
     */
    private static float dps = -1;

    private static Typeface materialIcons, typefaceLight, typefaceNormal, typefaceBold, fontawesome;

    /**
     * Configured from the analytics XML resource and not cached; returns null if setup throws.
     */
    public synchronized Tracker getTracker() {

        Tracker mTracker = null;

        try {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            mTracker = analytics.newTracker(R.xml.analytics);

        } catch (Exception e) {
            Log.e("MyApp", "Failed to initialize Google Analytics V4");
        }
        return mTracker;
    }

    public static SharedPreferences getPrefs(Context c) {
        if (prefs == null)
            prefs = c.getSharedPreferences(c.getPackageName() + ".data", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Every caller shares one Editor, so changes staged by one caller are committed along with
     * another's.
     */
    public static SharedPreferences.Editor getEdit(Context c) {
        if (edit == null) {
            if (prefs == null)
                prefs = getPrefs(c);
            edit = prefs.edit();
        }
        return edit;
    }

    public static Typeface getMaterialIcons(Context context) {
        if (materialIcons == null)
            materialIcons = Typeface.createFromAsset(context.getAssets(), "fonts/Material-Design-Iconic-Font.ttf");
        return materialIcons;
    }

    public static Typeface getTypefaceLight(Context context) {
        if (typefaceLight == null)
            typefaceLight = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Light.ttf");
        return typefaceLight;
    }

    public static Typeface getTypefaceNormal(Context context) {
        if (typefaceNormal == null)
            typefaceNormal = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular.ttf");
        return typefaceNormal;
    }

    public static Typeface getTypefaceBold(Context context) {
        if (typefaceBold == null)
            typefaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Bold.ttf");
        return typefaceBold;
    }

    public static Typeface getFontawesome(Context context) {
        if(fontawesome == null)
            fontawesome = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
        return fontawesome;
    }

    public static float getDps(Context context) {
        if (dps == -1) {
            // Pixels per dp: 1 dip converted with the display metrics, e.g. 2.0 on a density-2.0
            // screen, so dp values are multiplied by it.
            dps = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        }
        return dps;
    }

}
