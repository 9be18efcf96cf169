/*
 * Robolectric tests of MainActivity as a user sees it. Each test starts from a device built by
 * Launch.mount on a temporary folder with three app data folders, 45% battery and 4 GB of RAM with
 * 1 GB free, then taps views through Launch.tap and lets Launch.settle finish scans, services and
 * dialogs. Assertions read the screen through view text, the gauges' private fields, the latest
 * dialog and toast, and the activities started.
 */
package net.nortenex.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import net.nortenex.cleaner.activities.MainActivity;
import net.nortenex.cleaner.helpers.CleanerService;
import net.nortenex.cleaner.helpers.Statics;
import net.nortenex.cleaner.helpers.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFreeStorage.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private Launch phone;
    private File data;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        phone = new Launch();
        // A new process: nothing cached from an earlier test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Statics.class, "prefs", null);
        ReflectionHelpers.setStaticField(Statics.class, "edit", null);
        data = new File(temp.getRoot(), "Android/data");
        // Two apps get real cache folders of 1500 and 3000 bytes; com.example.three's "cache" is a
        // 10-byte file, so mount reports no cache for it and caches() leaves it out.
        write("com.example.one/cache/sub/a.bin", 1000);
        write("com.example.one/cache/b.bin", 500);
        write("com.example.two/cache/c.bin", 3000);
        write("com.example.three/cache", 10);
        phone.mount(temp.getRoot(), 45);
        // Set after mount, so it replaces the host's memory figures: 1 GB free of 4 GB gives the
        // 75% the tests expect.
        setMemory(4L << 30, 1L << 30);
        // setup runs create, start and resume and leaves the loading dialog showing until a test
        // calls settle.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void write(String path, int bytes) throws Exception {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    private void setMemory(long total, long available) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = total;
        memory.availMem = available;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String title(int id) {
        return ReflectionHelpers.getField(activity.findViewById(id), "title");
    }

    private String progressMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless a ProgressDialog is the latest dialog and still showing; its message field
        // is read by reflection.
        return dialog instanceof ProgressDialog && dialog.isShowing() ? ReflectionHelpers.getField(dialog, "mMessage").toString() : null;
    }

    private boolean rateShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The rate dialog is recognised by its ok button.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.ok) != null;
    }

    private Intent lastStarted() {
        Intent last = shadowOf(activity).getNextStartedActivity();
        // Clearing after taking one keeps an earlier start from answering a later check.
        shadowOf(activity).clearNextStartedActivities();
        return last;
    }

    private long caches() {
        // 4500 bytes at setUp; sizeOf gives 0 once the folders are gone.
        return Launch.sizeOf(new File(data, "com.example.one/cache")) + Launch.sizeOf(new File(data, "com.example.two/cache"));
    }

    @Test
    public void homeScreenShowsFiguresOnceBothScansAreDone() throws Exception {
        assertEquals(activity.getString(R.string.loading), progressMessage());
        assertFalse(activity.findViewById(R.id.optimize).isEnabled());
        phone.settle();
        assertNull(progressMessage());
        assertTrue(activity.findViewById(R.id.optimize).isEnabled());
        assertEquals("45%", text(R.id.batteryLeft));
        assertEquals("75%", title(R.id.progressRam));
        assertEquals(75, (int) ReflectionHelpers.getField(activity.findViewById(R.id.progressRam), "progress"));
        assertEquals(Utils.formatSize(caches()), text(R.id.cacheUsage));
        File root = temp.getRoot();
        // Each total is rounded down to whole 4096-byte blocks, as mount registered them in
        // StatFs, and external and internal storage are added.
        long total = root.getTotalSpace() / 4096 * 4096 + app.getFilesDir().getTotalSpace() / 4096 * 4096;
        int disk = 100 - (int) (100.0 * (root.getFreeSpace() + app.getFilesDir().getFreeSpace()) / total);
        int shown = Integer.parseInt(title(R.id.progressDisk).replace("%", ""));
        // Allows one point of difference, since host free space can change between the scan and
        // this read.
        assertEquals(disk, shown, 1);
        assertEquals(shown, (int) ReflectionHelpers.getField(activity.findViewById(R.id.progressDisk), "progress"));
    }

    @Test
    public void pullingDownReadsTheFiguresAgain() throws Exception {
        phone.settle();
        setMemory(4L << 30, 2L << 30);
        phone.tap(activity, "swipeRefresh", true);
        phone.settle();
        // Now 2 GB of 4 GB is free, so the gauge title falls to 50% after the pull.
        assertEquals("50%", title(R.id.progressRam));
    }

    @Test
    public void batteryTileOpensBatteryUsageOnlyWhereOneResolves() throws Exception {
        phone.settle();
        phone.tap(activity, "battery", true);
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, lastStarted().getAction());
        // With the settings activity no longer resolving, the tap must start nothing.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY), "com.android.settings");
        phone.tap(activity, "battery", true);
        assertNull(lastStarted());
    }

    @Test
    public void storageTileOpensStorageSettings() throws Exception {
        phone.settle();
        phone.tap(activity, "storage", true);
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, lastStarted().getAction());
    }

    @Test
    public void batteryLevelFallsBackWithoutExtras() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 5));
        // Level 3 of scale 5 reads as 60%; with no extras the reading is 50.
        assertEquals(60f, activity.getBatteryLevel(), 0.01f);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertEquals(50f, activity.getBatteryLevel(), 0f);
    }

    @Test
    public void cleaningEmptiesCacheFoldersAndLowersTheFigure() throws Exception {
        phone.settle();
        long before = caches();
        phone.tap(activity, "cache", true);
        assertEquals(activity.getString(R.string.optimizing), progressMessage());
        phone.settle();
        assertFalse(new File(data, "com.example.one/cache").exists());
        assertFalse(new File(data, "com.example.two/cache").exists());
        // com.example.three's cache is a plain file, which cleaning leaves in place.
        assertTrue(new File(data, "com.example.three/cache").isFile());
        assertNull(progressMessage());
        // At least the 4500 bytes of the two cache folders.
        assertTrue(CleanerService.cleanedCache >= 4500);
        assertEquals(activity.getString(R.string.cleaned, Utils.formatSize(CleanerService.cleanedCache)), ShadowToast.getTextOfLatestToast());
        // The figure drops by exactly the cleaned amount.
        assertEquals(Utils.formatSize(before - CleanerService.cleanedCache), text(R.id.cacheUsage));
    }

    @Test
    public void freeingRamKillsOtherAppsAndSaysItIsNotAvailable() throws Exception {
        phone.settle();
        phone.tap(activity, "ram", true);
        phone.settle();
        assertNull(progressMessage());
        assertEquals(activity.getString(R.string.kill_not_available), ShadowToast.getTextOfLatestToast());
        // The killed package must be one of the test apps.
        assertTrue(shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage().startsWith("com.example."));
    }

    @Test
    public void optimizeCleansAndClosesTheDialog() throws Exception {
        phone.settle();
        phone.tap(activity, "optimize", true);
        phone.settle();
        assertNull(progressMessage());
        assertFalse(new File(data, "com.example.two/cache").exists());
        assertEquals(activity.getString(R.string.cleaned, Utils.formatSize(CleanerService.cleanedCache)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionOpensTheAppDetails() throws Exception {
        phone.settle();
        phone.tap(activity, "cache", false);
        phone.settle();
        // With the permission denied, nothing is cleaned.
        assertTrue(new File(data, "com.example.two/cache").exists());
        assertEquals(activity.getString(R.string.permissions_needed), ShadowToast.getTextOfLatestToast());
        Intent details = lastStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen opens for this app's own package.
        assertEquals("package:net.nortenex.cleaner", details.getDataString());
    }

    @Test
    public void rateDialogShowsOnlyAfterTheFirstOperation() throws Exception {
        phone.settle();
        phone.tap(activity, "cache", true);
        phone.settle();
        assertTrue(rateShowing());
        // The "veces" counter, read with default 1, is 2 after the first operation, when the
        // dialog shows, and 3 after the second, when it does not.
        assertEquals(2, Statics.getPrefs(app).getInt("veces", 1));
        lastStarted();
        phone.tap(activity, "no", true);
        assertFalse(rateShowing());
        // Tapping no starts no activity.
        assertNull(lastStarted());
        phone.tap(activity, "ram", true);
        phone.settle();
        assertFalse(rateShowing());
        assertEquals(3, Statics.getPrefs(app).getInt("veces", 1));
    }

    @Test
    public void rateOkOpensTheMarket() throws Exception {
        phone.settle();
        phone.tap(activity, "ram", true);
        phone.settle();
        lastStarted();
        phone.tap(activity, "ok", true);
        assertFalse(rateShowing());
        // Ok opens the market details page for this package.
        assertEquals("market://details?id=net.nortenex.cleaner", lastStarted().getDataString());
    }

    @Test
    public void eachResumeSendsAScreenView() {
        controller.pause().resume();
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GAv4");
        // One hit from setup's resume and one from the new resume; the second carries this
        // activity's screen name.
        assertEquals(2, hits.size());
        assertEquals("hit {&cd=activities.MainActivity, &t=screenview, &tid=UA-00000000-0}", hits.get(1).msg);
    }

    @Test
    public void startShowsTheSplashAd() {
        List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("StartApp");
        // Two log lines under the ad library's tag, the second showing the splash.
        assertEquals(2, ads.size());
        assertTrue(ads.get(1).msg.startsWith("showSplash"));
    }

    @Test
    public void scanInProgressSurvivesStopAndRecreation() throws Exception {
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // A scan still running at save time is recorded under "inProgress".
        assertTrue(saved.getBoolean("inProgress"));
        controller.pause().stop();
        // Stopping hides the loading dialog; starting again shows it, and a recreated activity
        // shows it too because the saved flag carries over.
        assertNull(progressMessage());
        controller.start();
        assertEquals(activity.getString(R.string.loading), progressMessage());
        controller.recreate();
        activity = controller.get();
        assertEquals(activity.getString(R.string.loading), progressMessage());
        phone.settle();
        controller.pause().stop().start().resume();
        assertNull(progressMessage());
        // After the scans finish and a full stop and start, no dialog comes back and the cache
        // figure is filled.
        assertNotEquals("", text(R.id.cacheUsage));
    }
}


