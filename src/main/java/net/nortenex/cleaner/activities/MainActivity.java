/*
 * Dashboard screen of a cleaner app showing battery level, disk use, RAM use and total app cache
 * size, with buttons that start CleanerService to clear cache, kill processes, or both. loadData
 * runs two AsyncTasks (CacheScan and StorageScan) in parallel; each sets its own ready flag in
 * onPostExecute and calls onCheckAllReady, and only the second to finish enables the optimize
 * button, hides the loading dialog and draws the gauges through loadUI. Cleaning actions first
 * pass through a runtime permission check. Results come back as a local broadcast, which updates
 * the stored figures, redraws part of the UI and counts completed runs to decide when to offer a
 * rating dialog.
 */
package net.nortenex.cleaner.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.nortenex.cleaner.R;
import net.nortenex.cleaner.helpers.CheckAllReady;
import net.nortenex.cleaner.helpers.CircularProgressBar;
import net.nortenex.cleaner.helpers.CleanerService;
import net.nortenex.cleaner.helpers.Statics;
import net.nortenex.cleaner.helpers.Utils;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, CheckAllReady {
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult uses them to resume
     * the action the user tapped.
     */
    private static final int PERMISSIONS_REQUEST_CACHE = 1;
    private static final int PERMISSIONS_REQUEST_KILL = 2;
    private static final int PERMISSIONS_REQUEST_ALL = 3;

    /**
     * Created on the UI thread during construction, so posted runnables run on the main looper and
     * may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Readiness flags, one per scan; onCheckAllReady waits until both are true.
     */
    private boolean readedCacheSize = false;
    private boolean readedStorage = false;

    private CircularProgressBar progressDisk;
    private CircularProgressBar progressRam;
    private TextView cacheUsage;
    private long availableStorage, totalStorage;
    private long mCacheSize;
    private int percentageRam;
    private int percentageDisk;
    /**
     * RAM percentage measured after a kill; 0 means no kill result is waiting to be animated.
     */
    private int newPercentage;
    private View optimizeButton;
    /**
     * True while scans are running, saved across recreation so onStart can bring the loading
     * dialog back.
     */
    private boolean inProgress = false;
    private ProgressDialog progressDialog;
    private AlertDialog rateDialog;
    /**
     * Set in onStop and cleared in onStart; the delayed rating dialog checks it so it is not shown
     * while the activity is stopped.
     */
    private boolean stopped;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Listener with empty callbacks, used where the gauge animation needs no follow-up work.
     */
    private CircularProgressBar.ProgressAnimationListener animationListener = new CircularProgressBar.ProgressAnimationListener() {
        @Override
        public void onAnimationStart() {

        }

        @Override
        public void onAnimationProgress(int progress) {

        }

        @Override
        public void onAnimationFinish() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ad SDK is initialized and its splash requested before the content view is set.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        StartAppAd.showSplash(this, savedInstanceState);
        setContentView(R.layout.activity_main);

        context = getApplicationContext();

        getWindow().setBackgroundDrawable(null);

        inProgress = false;
        // Restores the loading state after recreation; loadData in initComponents sets it true
        // again anyway.
        if (savedInstanceState != null) {
            inProgress = savedInstanceState.getBoolean("inProgress");
        }

        // getPackageSizeInfo is a hidden API, so it is looked up by reflection
        try {
            mGetPackageSizeInfoMethod = getPackageManager().getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
        } catch (Exception e) {
        }

        initComponents();
    }

    private Context context;

    private void initComponents() {

        findViewById(R.id.battery).setOnClickListener(this);
        findViewById(R.id.storage).setOnClickListener(this);
        findViewById(R.id.cache).setOnClickListener(this);
        findViewById(R.id.ram).setOnClickListener(this);

        progressDisk = findViewById(R.id.progressDisk);
        progressRam = findViewById(R.id.progressRam);

        cacheUsage = findViewById(R.id.cacheUsage);
        TextView batteryLeft = findViewById(R.id.batteryLeft);
        // Battery level is truncated to a whole percent, e.g. 45.7 shows as "45%".
        int percentageBattery = (int) getBatteryLevel();
        batteryLeft.setText(percentageBattery + "%");

        optimizeButton = findViewById(R.id.optimize);
        // Stays disabled until both scans report ready in onCheckAllReady.
        optimizeButton.setEnabled(false);
        optimizeButton.setOnClickListener(this);

        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        loadData();

    }

    /**
     * Starts a full refresh, used at startup and by pull-to-refresh. RAM is read synchronously
     * here, while cache and storage sizes arrive later from the two tasks.
     */
    private void loadData() {
        inProgress = true;
        optimizeButton.setEnabled(false);
        showProgress(getString(R.string.loading));
        new CacheScan().execute();
        new StorageScan().execute();
        percentageRam = Utils.getRamPercentage(context);
    }

    private Method mGetPackageSizeInfoMethod;

    /**
     * Sums the cache size of every installed package through the reflected size query, whose
     * results arrive asynchronously through observer callbacks.
     */
    private class CacheScan extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            readedCacheSize = false;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Reset before summing, so a refresh does not add to the previous total.
            mCacheSize = 0;
            final List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

            // One count per package; await below blocks this background thread until every
            // callback has counted down. With no packages the count is zero and await returns at
            // once.
            final CountDownLatch countDownLatch = new CountDownLatch(packages.size());
            try {
                for (ApplicationInfo pkg : packages) {
                    mGetPackageSizeInfoMethod.invoke(getPackageManager(), pkg.packageName, new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                            // Callbacks run on binder threads, so the shared total is updated
                            // under a lock on the package list to keep additions from racing.
                            synchronized (packages) {
                                mCacheSize += addPackage(pStats, succeeded);
                            }
                            synchronized (countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    });
                }
                // Any exception from the reflected call lands in the catch below; the task still
                // finishes and reports ready with whatever total was reached.
                countDownLatch.await();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread, so the flag and onCheckAllReady need no extra locking against
            // StorageScan.
            readedCacheSize = true;
            onCheckAllReady();
        }

        /**
         * Returns the bytes this package contributes: internal cache plus external cache on
         * Honeycomb and later, or 0 if the query failed or the sum is not positive.
         */
        private long addPackage(PackageStats pStats, boolean succeeded) {
            long cacheSize = pStats.cacheSize;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                cacheSize += pStats.externalCacheSize;
            }
            if (!succeeded || cacheSize <= 0) {
                return 0;
            }
            return cacheSize;
        }
    }

    /**
     * Adds up total and free space of external storage (when present) and internal storage.
     */
    private class StorageScan extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Cleared before the background work so the += below starts from zero on every
            // refresh.
            availableStorage = 0;
            totalStorage = 0;
            readedStorage = false;

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Without external storage only the internal figures below are counted.
            if (Utils.externalMemoryAvailable()) {
                totalStorage = Utils.getTotalExternalMemorySize();
                availableStorage = new File(getExternalFilesDir(null).getAbsoluteFile().toString()).getFreeSpace();
            }

            totalStorage += Utils.getTotalInternalMemorySize();
            availableStorage += new File(getFilesDir().getAbsoluteFile().toString()).getFreeSpace();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            readedStorage = true;
            onCheckAllReady();
        }
    }

    /**
     * Draws gauges after a short delay. what selects the parts: 0 redraws disk, RAM and cache; 1
     * only cache; 2 only RAM. A pending newPercentage animates RAM whatever the value of what.
     */
    private void loadUI(final int what) {

        inProgress = false;

        // Used share of storage, e.g. 16 GB free of 64 GB gives 0.25 * 100 = 25, so the disk gauge
        // shows 75%.
        percentageDisk = 100 - (int) (((double) availableStorage / (double) totalStorage) * 100);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                swipeRefreshLayout.setRefreshing(false);

                if (what == 0) {
                    progressDisk.setTitle(percentageDisk + "%");
                    progressDisk.animateProgressTo(0, percentageDisk, animationListener);
                }

                // After a kill, RAM animates from the old figure down to the new one instead of
                // from zero.
                if (newPercentage > 0) {

                    progressRam.setTitle(newPercentage + "%");
                    progressRam.animateProgressTo(percentageRam, newPercentage, new CircularProgressBar.ProgressAnimationListener() {
                        @Override
                        public void onAnimationStart() {

                        }

                        @Override
                        public void onAnimationProgress(int progress) {

                        }

                        @Override
                        public void onAnimationFinish() {
                            // Makes the new reading the baseline and clears the pending value, so
                            // the next redraw uses the normal path.
                            percentageRam = newPercentage;
                            newPercentage = 0;
                        }
                    });

                } else {

                    if (what == 0 || what == 2) {
                        progressRam.setTitle(percentageRam + "%");
                        progressRam.animateProgressTo(0, percentageRam, animationListener);
                    }

                }

                // Cache text is refreshed for full and cache-only updates.
                if (what == 0 || what == 1) {
                    cacheUsage.setText(Utils.formatSize(mCacheSize));
                }
            }
        }, 500);
    }

    /**
     * Reads the sticky battery broadcast without registering a real receiver. Returns 0 when no
     * broadcast is available and 50 when level or scale is missing.
     */
    public float getBatteryLevel() {
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            return 0f;
        }
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1) {
            return 50;
        }

        // Scaled to a percentage, e.g. level 45 of scale 100 gives 45.0.
        return ((float) level / (float) scale) * 100.0f;
    }

    private void goBattery() {
        Intent i = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        // Starts the settings screen only if some activity can handle it, avoiding an
        // ActivityNotFoundException.
        ResolveInfo resolve = getPackageManager().resolveActivity(i, 0);
        if (resolve != null) {
            startActivity(i);
        }
    }

    /**
     * Asks CleanerService to clear caches; the dialog stays up until its result broadcast arrives
     * in mMessageReceiver.
     */
    private void goCache() {
        Intent cleaner = new Intent(this, CleanerService.class);
        cleaner.setAction(CleanerService.ACTION_CLEAN_AND_EXIT);
        startService(cleaner);
        showProgress(getString(R.string.optimizing));
    }

    /**
     * Asks CleanerService to kill processes; the result comes back through the same broadcast.
     */
    private void goRam() {
        Intent cleaner = new Intent(this, CleanerService.class);
        cleaner.setAction(CleanerService.ACTION_KILL_AND_EXIT);
        startService(cleaner);
        showProgress(getString(R.string.optimizing));
    }

    /**
     * Returns true only when every listed permission is already granted. Otherwise it requests the
     * missing ones, shows the rationale toast at most once, and returns false, so the action
     * resumes in onRequestPermissionsResult.
     */
    private boolean checkAllPermissions(String[] permissions, int requestCode) {
        boolean isGranted = false;
        ArrayList<String> toBeGranted = new ArrayList<>();
        boolean showedToast = false;
        for (String thisPermission : permissions) {
            if (ContextCompat.checkSelfPermission(this,
                    thisPermission) != PackageManager.PERMISSION_GRANTED) {
                toBeGranted.add(thisPermission);
                if (!showedToast && ActivityCompat.shouldShowRequestPermissionRationale(this, thisPermission)) {
                    showedToast = true;
                    Toast.makeText(this, R.string.permissions_needed, Toast.LENGTH_SHORT).show();
                }
            }
        }
        String[] toBeRequired = toBeGranted.toArray(new String[toBeGranted.size()]);
        if (toBeRequired.length > 0) {
            ActivityCompat.requestPermissions(this, toBeRequired, requestCode);
        } else {
            isGranted = true;
        }
        return isGranted;
    }

    /**
     * Resumes the action tied to the request code. Only the first result is checked, which matches
     * the single permission each caller requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CACHE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    goCache();
                } else {
                    noPermission();
                }
            }
            return;
            case PERMISSIONS_REQUEST_KILL: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    goRam();
                } else {
                    noPermission();
                }
            }
            return;
            case PERMISSIONS_REQUEST_ALL: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    optimizeAll();
                } else {
                    noPermission();
                }
            }
            return;
        }
    }

    private void goStorage() {
        Intent i = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
        ResolveInfo resolve = getPackageManager().resolveActivity(i, 0);
        if (resolve != null) {
            startActivity(i);
        }
    }

    /**
     * Requests both cache clearing and process killing in one service call.
     */
    private void optimizeAll() {
        Intent cleaner = new Intent(this, CleanerService.class);
        cleaner.setAction(CleanerService.ACTION_CLEAN_AND_KILL);
        startService(cleaner);
        showProgress(getString(R.string.optimizing));
    }

    @Override
    public void onClick(View view) {
        // Battery and storage open system screens directly; the three cleaning actions go through
        // the permission check first.
        switch (view.getId()) {

            case R.id.battery:
                goBattery();
                break;
            case R.id.storage:
                goStorage();
                break;
            case R.id.cache:
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (checkAllPermissions(permissions, PERMISSIONS_REQUEST_CACHE)) {
                    goCache();
                }
                break;
            case R.id.ram:
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (checkAllPermissions(permissions, PERMISSIONS_REQUEST_KILL)) {
                    goRam();
                }
                break;
            case R.id.optimize:
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (checkAllPermissions(permissions, PERMISSIONS_REQUEST_ALL)) {
                    optimizeAll();
                }
                break;
        }
    }

    /**
     * After a refusal, explains why and opens this app's system details page so the permission can
     * be granted there.
     */
    private void noPermission() {
        Toast.makeText(MainActivity.this, R.string.permissions_needed, Toast.LENGTH_SHORT)
                .show();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        // Starts the settings page as a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCheckAllReady() {
        if (readedCacheSize && readedStorage) {
            optimizeButton.setEnabled(true);
            hideProgress();
            loadUI(0);
        }
    }

    /**
     * Dismisses any dialog still showing before creating a new one, so only the latest dialog is
     * tracked.
     */
    private void showProgress(String message) {
        hideProgress();
        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Dialogs are dismissed here so none stay attached to a window that is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        hideProgress();
        stopped = true;
        if (rateDialog != null && rateDialog.isShowing()) {
            rateDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
        // Brings back the loading dialog removed in onStop if the scans have not finished yet.
        if (inProgress) {
            showProgress(getString(R.string.loading));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Statics myApp = (Statics) getApplicationContext();
        Tracker mTracker = myApp.getTracker();
        if (mTracker != null) {
            mTracker.setScreenName(getLocalClassName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // Registered in onResume and removed in onPause, so service results that arrive while the
        // activity is paused are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("broadcastService"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Handles the service's completion broadcast; the "action" extra says which job finished and
     * picks the message and the part of the UI to redraw.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            // Each completed job is counted before the result is shown, which can schedule the
            // rating dialog.
            actualizarVeces();
            String action = intent.getStringExtra("action");
            if (action != null) {
                switch (action) {
                    case CleanerService.ACTION_KILL_AND_EXIT:
                        // On Lollipop and later the kill is reported as unavailable and RAM is not
                        // re-read.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Toast.makeText(MainActivity.this, R.string.kill_not_available, Toast.LENGTH_SHORT).show();
                        } else {
                            newPercentage = Utils.getRamPercentage(context);
                            // Freed share is the drop in RAM use, e.g. 60% before and 45% after
                            // shows "15%".
                            Toast.makeText(MainActivity.this, String.format(getString(R.string.killed), (percentageRam - newPercentage) + "%"), Toast.LENGTH_SHORT).show();
                            loadUI(2);
                        }
                        break;
                    case CleanerService.ACTION_CLEAN_AND_EXIT:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // On Lollipop and later only the bytes the service reports in
                            // cleanedCache are subtracted; older versions treat the whole scanned
                            // cache as cleared.
                            Toast.makeText(MainActivity.this, String.format(getString(R.string.cleaned), Utils.formatSize(CleanerService.cleanedCache)), Toast.LENGTH_SHORT).show();
                            mCacheSize -= CleanerService.cleanedCache;
                            loadUI(1);
                        } else {
                            Toast.makeText(MainActivity.this, String.format(getString(R.string.cleaned), Utils.formatSize(mCacheSize)), Toast.LENGTH_SHORT).show();
                            mCacheSize = 0;
                            loadUI(1);
                        }
                        break;
                    default:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Toast.makeText(MainActivity.this, String.format(getString(R.string.cleaned), Utils.formatSize(CleanerService.cleanedCache)), Toast.LENGTH_SHORT).show();
                            mCacheSize -= CleanerService.cleanedCache;
                            loadUI(1);
                        } else {
                            // On older versions the combined job updates both RAM and cache, then
                            // redraws everything.
                            newPercentage = Utils.getRamPercentage(context);
                            Toast.makeText(MainActivity.this, String.format(getString(R.string.cleaned_and_killed), Utils.formatSize(mCacheSize), (percentageRam - newPercentage) + "%"), Toast.LENGTH_SHORT).show();
                            mCacheSize = 0;
                            loadUI(0);
                        }
                        break;
                }
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Lets onCreate and onStart know after recreation whether a load was still running.
        bundle.putBoolean("inProgress", inProgress);
    }

    private void rate() {
        // Opens this app's store page by package name through a market URI.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(goToMarket);
    }

    /**
     * Builds the rating dialog from a custom layout whose buttons open the store page or just
     * close the dialog.
     */
    private void showRate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        RelativeLayout root = findViewById(R.id.container);
        // The container is passed only so the inflated view gets its layout parameters; it is not
        // attached, because the dialog hosts it.
        @SuppressLint("InflateParams") View v = getLayoutInflater().inflate(R.layout.dialog_rate, root, false);

        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rate();
                hideRate();
            }
        });

        v.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideRate();
            }
        });

        builder.setView(v);
        rateDialog = builder.create();
        rateDialog.show();
    }

    private void hideRate() {
        if (rateDialog != null && rateDialog.isShowing()) {
            rateDialog.dismiss();
        }
    }

    /**
     * Counts completed jobs in shared preferences under "veces", starting at 1 when nothing is
     * stored.
     */
    private void actualizarVeces() {
        SharedPreferences prefs = Statics.getPrefs(context);
        int veces = prefs.getInt("veces", 1);
        // The rating dialog is scheduled only while the stored count still reads 1; the 2 second
        // delay lets the result toast show first.
        if (veces == 1) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!stopped) {
                        showRate();
                    }
                }
            }, 2000);
        }
        // Incremented and saved on every call, so later calls read 2 or more and do not schedule
        // the dialog again.
        veces++;
        Statics.getEdit(context).putInt("veces", veces).apply();
    }
}
