/*
 * Robolectric tests of the helpers: Statics caching one SharedPreferences and editor plus its
 * typefaces and density, Utils' byte formatting and device readings, and CircularProgressBar's
 * animation callbacks on the paused main looper. Each test first places the values it needs in
 * Robolectric shadows or static fields, so the results follow only from those values.
 */
package net.nortenex.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import net.nortenex.cleaner.helpers.CircularProgressBar;
import net.nortenex.cleaner.helpers.Statics;
import net.nortenex.cleaner.helpers.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void staticsShareOnePreferencesFileEditorAndFonts() {
        // Clearing the cached preferences and editor makes the first getPrefs and getEdit in this
        // test create them for this application.
        ReflectionHelpers.setStaticField(Statics.class, "prefs", null);
        ReflectionHelpers.setStaticField(Statics.class, "edit", null);
        // The test application is the app's own Application class, which must extend Statics for
        // the getters below.
        assertTrue(app instanceof Statics);
        assertSame(Statics.getPrefs(app), Statics.getPrefs(app));
        assertSame(Statics.getEdit(app), Statics.getEdit(app));
        // A value written through the shared editor must appear in the "net.nortenex.cleaner.data"
        // file, which shows the file Statics opens.
        Statics.getEdit(app).putInt("veces", 7).commit();
        // The default of 1 makes a missing key fail the check.
        assertEquals(7, app.getSharedPreferences("net.nortenex.cleaner.data", Context.MODE_PRIVATE).getInt("veces", 1));
        assertNotNull(Statics.getMaterialIcons(app));
        assertNotNull(Statics.getTypefaceLight(app));
        assertNotNull(Statics.getTypefaceNormal(app));
        assertNotNull(Statics.getTypefaceBold(app));
        assertNotNull(Statics.getFontawesome(app));
        assertEquals(app.getResources().getDisplayMetrics().density, Statics.getDps(app), 0f);
    }

    @Test
    public void formatSizeStepsThroughUnitsOf1024() {
        assertEquals("0 B", Utils.formatSize(0));
        assertEquals("1023 B", Utils.formatSize(1023));
        assertEquals("1.00 KB", Utils.formatSize(1024));
        assertEquals("1.50 KB", Utils.formatSize(1536));
        assertEquals("5.00 MB", Utils.formatSize(5L << 20));
        // 13 << 28 bytes divided three times by 1024 is 13 / 4 = 3.25 GB; 1 << 51 stops at TB
        // after four divisions, giving 2048.
        assertEquals("3.25 GB", Utils.formatSize(13L << 28));
        assertEquals("2048.00 TB", Utils.formatSize(1L << 51));
    }

    @Test
    public void storageAndRamFiguresComeFromTheDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(Utils.externalMemoryAvailable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(Utils.externalMemoryAvailable());
        // Shadow StatFs uses 4096-byte blocks, so 1000 blocks read back as 4,096,000 bytes; the
        // free and available counts do not affect the totals.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 10, 10);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 3000000, 10, 10);
        assertEquals(1000L * 4096, Utils.getTotalExternalMemorySize());
        assertEquals(3000000L * 4096, Utils.getTotalInternalMemorySize());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 8L << 30;
        memory.availMem = 2L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // 2 GB free of 8 GB leaves 25%, so 75% in use.
        assertEquals(75, Utils.getRamPercentage(app));
    }

    @Test
    public void gaugeAnimationCallsStartProgressAndFinish() {
        final List<String> heard = new ArrayList<>();
        CircularProgressBar gauge = new CircularProgressBar(app, null);
        gauge.animateProgressTo(10, 60, new CircularProgressBar.ProgressAnimationListener() {
            @Override
            public void onAnimationStart() {
                heard.add("start");
            }

            @Override
            public void onAnimationProgress(int progress) {
                heard.add(String.valueOf(progress));
            }

            @Override
            public void onAnimationFinish() {
                heard.add("finish");
            }
        });
        // Advancing the paused main looper by two seconds runs the whole one-second animator and
        // its end callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("start", heard.get(0));
        // Only the ends are checked, since the number of middle values depends on frame timing.
        assertEquals("60", heard.get(heard.size() - 2));
        assertEquals("finish", heard.get(heard.size() - 1));
        // The field, read by reflection, shows the view kept the final value for onDraw.
        assertEquals(60, (int) ReflectionHelpers.getField(gauge, "progress"));
    }
}
