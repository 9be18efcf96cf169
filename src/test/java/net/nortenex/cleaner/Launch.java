/*
 * Runs the app inside Robolectric on a host folder used as the phone's external storage, and also
 * serves the other tests as their device builder. mount fills Robolectric's shadows with packages,
 * cache sizes, storage, memory, battery, processes and settings screens and takes over AsyncTask
 * scheduling. settle then drives the main looper, the held background tasks and any started
 * CleanerService until all are idle and the device clock has moved about five seconds. tap clicks
 * or drags a view and answers a new permission request, and printChanges prints only screen values
 * that differ from the last print.
 */
package net.nortenex.cleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.nortenex.cleaner.activities.MainActivity;
import net.nortenex.cleaner.helpers.CleanerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start: the host's part of a phone (Robolectric stands in for it) around the app, on a folder
 * of the user's as the phone's external storage. It launches MainActivity, taps the views named in
 * -Dtaps and prints what changes on screen.
 * mvn -q test -Dtest=Launch -Dfolder=DIR [-Dbattery=80] [-Dtaps=cache,ok] [-Dpermission=grant|deny]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFreeStorage.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    private Application app;
    /**
     * Tasks handed to the override executor that have not finished running; settle keeps waiting
     * while it is above zero.
     */
    private final AtomicInteger pendingTasks = new AtomicInteger();
    /**
     * Tasks captured by mount's executor override that settle has not yet dispatched.
     */
    private final Queue<Runnable> heldTasks = new ConcurrentLinkedQueue<>();
    /**
     * Controller of the current CleanerService instance; null until the first start, replaced
     * after the service stops itself.
     */
    private ServiceController<CleanerService> service;
    /**
     * Start id for each command, rising over the whole run.
     */
    private int startId;
    /**
     * The last permission request answered, so tap does not answer the same one twice.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * Last printed value per key, in insertion order, which printChanges compares against.
     */
    private final Map<String, String> shown = new LinkedHashMap<>();

    @Test
    public void start() throws Exception {
        // Stops with a message when -Dfolder is missing; battery defaults to 80 percent.
        mount(new File(Objects.requireNonNull(System.getProperty("folder"), "-Dfolder=DIR is needed")), Integer.getInteger("battery", 80));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        printChanges(activity);
        // With no -Dtaps the split yields one empty name, which the loop skips.
        for (String name : System.getProperty("taps", "").split(",")) {
            if (name.isEmpty()) continue;
            System.out.println("> tap " + name);
            // Permissions are granted unless -Dpermission=deny.
            tap(activity, name, !"deny".equals(System.getProperty("permission")));
            // Printing before and after settle separates what the tap changes at once, such as a
            // progress dialog, from what the background work changes later.
            printChanges(activity);
            settle();
            printChanges(activity);
        }
        View window = activity.getWindow().getDecorView();
        // The decor view is drawn into a bitmap of its own size; NATIVE graphics mode on the class
        // makes the canvas render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    /**
     * Makes the phone: folder as external storage with one app installed per Android/data/<package>,
     * the file systems, memory, battery, running processes and settings screens of this machine.
     */
    void mount(File folder, int battery) throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The mounted state lets the app treat external storage as present, and the directory
        // points at the user's folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The shadow's package stats map is reached by reflection and filled directly below.
        Map<String, PackageStats> stats = ReflectionHelpers.getStaticField(ShadowPackageManager.class, "packageStatsMap");
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(new ActivityManager.RunningAppProcessInfo("system", 1000, null));
        List<String> packages = new ArrayList<>();
        // The app's own package comes first and is not installed again even if the folder holds a
        // directory with its name.
        packages.add(app.getPackageName());
        // listFiles returns null when Android/data is missing, which counts as no apps.
        File[] dirs = new File(folder, "Android/data").listFiles(File::isDirectory);
        for (File dir : dirs == null ? new File[0] : dirs) {
            if (packages.contains(dir.getName())) continue;
            PackageInfo info = new PackageInfo();
            info.packageName = dir.getName();
            pm.installPackage(info);
            packages.add(dir.getName());
        }
        for (String name : packages) {
            PackageStats packageStats = new PackageStats(name);
            File cache = new File(folder, "Android/data/" + name + "/cache");
            // A package whose cache path is missing or a plain file reports 0 bytes of external
            // cache.
            packageStats.externalCacheSize = cache.isDirectory() ? sizeOf(cache) : 0;
            stats.put(name, packageStats);
            // uid is 10000 plus the list size: with "system" at index 0, the app's own process
            // gets 10001 and the first folder package 10002.
            processes.add(new ActivityManager.RunningAppProcessInfo(name, 10000 + processes.size(), null));
        }
        // External storage reports the file system holding the folder; the data directory reports
        // the one holding the app's files directory on the host.
        registerStats(folder, folder);
        registerStats(app.getFilesDir(), Environment.getDataDirectory());

        ActivityManager am = app.getSystemService(ActivityManager.class);
        shadowOf(am).setProcesses(processes);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Memory comes from the host's /proc/meminfo, whose values are in kB, hence the multiply
        // by 1024; without that file readAllLines throws.
        for (String line : Files.readAllLines(new File("/proc/meminfo").toPath())) {
            String[] parts = line.split("\\s+");
            if (parts[0].equals("MemTotal:")) memory.totalMem = Long.parseLong(parts[1]) * 1024;
            if (parts[0].equals("MemAvailable:")) memory.availMem = Long.parseLong(parts[1]) * 1024;
        }
        shadowOf(am).setMemoryInfo(memory);

        // Sent sticky, so a receiver registered later still gets the level at once; scale 100
        // makes the level a percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, battery).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Both settings actions get a resolvable activity, so the app finds a screen to start for
        // them.
        for (String action : new String[]{Intent.ACTION_POWER_USAGE_SUMMARY, Settings.ACTION_INTERNAL_STORAGE_SETTINGS}) {
            ResolveInfo screen = new ResolveInfo();
            screen.activityInfo = new ActivityInfo();
            screen.activityInfo.packageName = "com.android.settings";
            screen.activityInfo.name = action;
            pm.addResolveInfoForIntent(new Intent(action), screen);
        }
        // Each AsyncTask is held here instead of run; the counter rises as it is held, so settle
        // knows work remains before it is even dispatched.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pendingTasks.incrementAndGet();
            heldTasks.add(task);
        });
    }

    /** The bytes that the files in it, or the file itself, hold. */
    static long sizeOf(File file) {
        // Recursive: a file adds its length, a directory adds 0 plus its children, so a cache
        // folder with 1000 and 500 byte files gives 1500; a missing path gives 0.
        long size = file.isFile() ? file.length() : 0;
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children)
            size += sizeOf(child);
        return size;
    }

    /** StatFs of path reports the size and free space of the file system that holds real. */
    private static void registerStats(File real, File path) {
        // Bytes become whole ShadowStatFs blocks, dropping any partial block; total, free and
        // usable space fill the block, free and available counts.
        int blocks = (int) (real.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
        int free = (int) (real.getFreeSpace() / ShadowStatFs.BLOCK_SIZE);
        int available = (int) (real.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(path, blocks, free, available);
    }

    /**
     * Runs the phone until nothing is left to do, about 5 s of its time: the main looper, the
     * background tasks (held until now, on AsyncTask's own serial executor), and every service that
     * the app starts, created and started as Android does.
     */
    void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The deadline is fixed at entry and settle returns only once the clock passes it, which
        // gives delayed messages and the one-second gauge animations time to finish.
        long end = SystemClock.uptimeMillis() + 5000;
        while (true) {
            // Runs every main-looper message due now, including those posted by tasks that have
            // finished.
            main.idle();
            for (Runnable task; (task = heldTasks.poll()) != null; ) {
                final Runnable run = task;
                // The finally lowers the counter even when a task throws, so settle cannot wait
                // forever on it.
                AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                    try {
                        run.run();
                    } finally {
                        pendingTasks.decrementAndGet();
                    }
                });
            }
            // One started service is handled per pass, so the looper idles again between starts.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                // A running service that has not stopped itself gets the next command on the same
                // instance; otherwise the old one is destroyed and a new one created.
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    if (service != null) service.destroy();
                    service = Robolectric.buildService(CleanerService.class, started).create();
                }
                service.withIntent(started).startCommand(0, ++startId);
            } else if (pendingTasks.get() > 0) {
                // Tasks run on real background threads, so the loop sleeps briefly instead of
                // moving the device clock while any runs.
                Thread.sleep(5);
            } else if (SystemClock.uptimeMillis() < end) {
                // Nothing queued: the clock moves 100 ms so delayed messages come due.
                main.idleFor(Duration.ofMillis(100));
            } else {
                return;
            }
        }
    }

    /**
     * Clicks the view with that id in the dialog showing, else in the activity; swipeRefresh is
     * pulled down by touch. A permission request is answered as grant says.
     */
    void tap(MainActivity activity, String name, boolean grant) {
        // The name is a resource id name; a showing dialog wins over the activity, so "ok" or "no"
        // reaches the rate dialog.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
                ? dialog.findViewById(id) : activity.findViewById(id);
        if (id == R.id.swipeRefresh) {
            long time = SystemClock.uptimeMillis();
            // A drag from y 10 to 800 in 20 px steps, all with one timestamp, long enough for the
            // swipe layout to start a refresh.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
            for (int y = 20; y <= 800; y += 20)
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 800, 0));
            // The host draws no frames, so it ends the spinner's view animation as a phone's frame does.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.getAnimation() != null) ReflectionHelpers.callInstanceMethod(child, "onAnimationEnd");
            }
        } else {
            view.performClick();
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Compared by reference, so each request is answered once even though the shadow keeps
        // returning the last one.
        if (request != null && request != answered) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            // Every permission in the request gets the same answer.
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
            System.out.println("permission " + (grant ? "granted" : "denied"));
            // The result goes back as the answer to the activity started for result, with the
            // names and results extras a permission request returns.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }
    }

    /** Prints each figure, dialog and toast that changed since the last call, and activities started. */
    void printChanges(MainActivity activity) {
        Map<String, String> now = new LinkedHashMap<>();
        now.put("battery", text(activity, R.id.batteryLeft));
        now.put("storage", gauge(activity, R.id.progressDisk));
        now.put("ram", gauge(activity, R.id.progressRam));
        now.put("cache", text(activity, R.id.cacheUsage));
        now.put("optimize", activity.findViewById(R.id.optimize).isEnabled() ? "enabled" : "disabled");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog with an ok button is the rate dialog; any other prints its message
        // field, as for the progress dialog.
        now.put("dialog", dialog == null || !dialog.isShowing() ? "none" : dialog.findViewById(R.id.ok) != null
                ? "rate (ok, no)" : String.valueOf((Object) ReflectionHelpers.getField(dialog, "mMessage")));
        // The toast count is part of the value, so the same text shown again still counts as a
        // change.
        now.put("toast", ShadowToast.shownToastCount() + ": " + ShadowToast.getTextOfLatestToast());
        for (Map.Entry<String, String> entry : now.entrySet()) {
            // put returns the previous value, so the first call prints every key and later calls
            // print only keys whose value differs.
            if (!Objects.equals(shown.put(entry.getKey(), entry.getValue()), entry.getValue()))
                System.out.println(entry.getKey() + ": " + entry.getValue());
        }
        Deque<String> started = new ArrayDeque<>();
        // Intents are drained one by one and addFirst reverses the drain order before printing.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
            started.addFirst("started: " + intent.getAction() + " " + intent.getData());
        started.forEach(System.out::println);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String gauge(MainActivity activity, int id) {
        View gauge = activity.findViewById(id);
        // Reads the gauge's private title and progress fields, giving for example "75% (arc 75)".
        return ReflectionHelpers.getField(gauge, "title") + " (arc " + ReflectionHelpers.getField(gauge, "progress") + ")";
    }
}
