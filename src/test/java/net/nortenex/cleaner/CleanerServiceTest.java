/*
 * Robolectric tests of CleanerService on its own: binding returns the live instance and passes a
 * listener through, ACTION_KILL_AND_EXIT ends in a kill request for a third-party package, and
 * ACTION_CLEAN_AND_EXIT deletes an app cache folder even when the reflective storage method is
 * absent. Each operation is checked by the action string the service broadcasts locally, which
 * reported collects. Launch.mount builds the device and Launch.settle runs the started service and
 * its background work to the end.
 */
package net.nortenex.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import net.nortenex.cleaner.helpers.CleanerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFreeStorage.class)
public class CleanerServiceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void boundClientGetsTheRunningInstance() {
        CleanerService service = Robolectric.buildService(CleanerService.class).create().get();
        CleanerService.CleanerServiceBinder binder = (CleanerService.CleanerServiceBinder) service.onBind(new Intent());
        assertSame(service, binder.getService());
        // A proxy whose methods do nothing stands in for a client; the test only checks that the
        // same object lands in the service's field.
        CleanerService.OnActionListener listener = ReflectionHelpers.createNullProxy(CleanerService.OnActionListener.class);
        binder.getService().setOnActionListener(listener);
        assertSame(listener, ReflectionHelpers.getField(service, "mOnActionListener"));
    }

    @Test
    public void killAsksForOtherAppsOnlyAndReportsTheAction() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes LocalBroadcastManager build a fresh instance for this
        // test's application, so receivers from an earlier test do not hear this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Launch phone = new Launch();
        phone.mount(temp.getRoot(), 50);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        // Names cover a package with a ":remote" suffix, the system process, this app itself and
        // platform processes; pids start at 100 in list order.
        for (String name : Arrays.asList("com.example.game:remote", "system", app.getPackageName(), "com.android.phone", "android.process.media"))
            processes.add(new ActivityManager.RunningAppProcessInfo(name, processes.size() + 100, null));
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // Set after mount, so this list replaces the one mount registered.
        shadowOf(am).setProcesses(processes);
        List<String> reported = reported(app);
        // startService only queues the intent; settle creates the service and delivers it.
        app.startService(new Intent(app, CleanerService.class).setAction(CleanerService.ACTION_KILL_AND_EXIT));
        phone.settle();
        // The shadow keeps the package last passed to killBackgroundProcesses, here the game's
        // name without its process suffix.
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
        assertEquals(Arrays.asList(CleanerService.ACTION_KILL_AND_EXIT), reported);
    }

    @Test
    public void cleanWithoutFreeStorageStillEmptiesCachesAndReports() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        File cache = new File(temp.getRoot(), "Android/data/com.example.one/cache");
        assertTrue(cache.mkdirs());
        Files.write(new File(cache, "a.bin").toPath(), new byte[700]);
        Launch phone = new Launch();
        phone.mount(temp.getRoot(), 50);
        List<String> reported = reported(app);
        // A platform whose PackageManager has no freeStorageAndNotify: onCreate's lookup fails.
        CleanerService service = Robolectric.buildService(CleanerService.class).create().get();
        // Set after create, so onCreate's lookup cannot overwrite it.
        ReflectionHelpers.setField(service, "mFreeStorageAndNotifyMethod", null);
        // Called directly instead of through startService, so settle does not build a second
        // service for it.
        service.onStartCommand(new Intent(CleanerService.ACTION_CLEAN_AND_EXIT), 0, 1);
        phone.settle();
        assertFalse(cache.exists());
        assertEquals(Arrays.asList(CleanerService.ACTION_CLEAN_AND_EXIT), reported);
    }

    private static List<String> reported(Application app) {
        final List<String> reported = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each local broadcast with the "broadcastService" action adds its "action" extra,
                // so the list shows which operations the service reported, in order.
                reported.add(intent.getStringExtra("action"));
            }
        }, new IntentFilter("broadcastService"));
        return reported;
    }
}
