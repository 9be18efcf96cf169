/*
 * Runs as a started Android service that, depending on the intent action, clears app caches, kills
 * other apps' background processes, or both. onStartCommand installs a listener whose callbacks
 * track each half through paired started and done flags, and the half an action skips is marked
 * done up front. TaskClean first asks the package manager, through a method looked up by
 * reflection in onCreate, to free storage, then deletes each app's cache folder on external
 * storage and sums the freed bytes in cleanedCache. KillBg asks the activity manager to kill
 * running processes outside a fixed allow list. When both halves are done, stopping() broadcasts
 * the action locally and stops the service two seconds later.
 */
package net.nortenex.cleaner.helpers;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CleanerService extends Service {

    /**
     * Intent actions read by onStartCommand; any other action, or none, starts no task.
     */
    public static final String ACTION_CLEAN_AND_EXIT = "net.nortenex.cleaner.CLEAN_AND_EXIT";
    public static final String ACTION_KILL_AND_EXIT = "net.nortenex.cleaner.KILL_AND_EXIT";
    public static final String ACTION_CLEAN_AND_KILL = "net.nortenex.cleaner.CEAN_AND_KILL";

    /**
     * Bytes removed by external cache deletes in the latest TaskClean, reset to zero when each run
     * starts; being static, it outlives the service instance.
     */
    public static long cleanedCache = 0;

    private static final String TAG = "CleanerService";

    /**
     * Flags checked by stopping(); the cleaned and killed pair must both be true before the
     * service reports and stops.
     */
    private boolean mIsCleaning = false;
    private boolean mIsCleaned = false;
    private boolean mIsKilling = false;
    private boolean mIsKilled = false;

    /**
     * Found by reflection in onCreate; stays null when the lookup fails, and TaskClean then skips
     * the call.
     */
    private Method mFreeStorageAndNotifyMethod;

    private OnActionListener mOnActionListener;
    /**
     * Action of the latest start command, echoed in the completion broadcast.
     */
    private String currentAction;

    private CleanerServiceBinder mBinder = new CleanerServiceBinder();

    public CleanerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the service instance through this binder's getService.
        return mBinder;
    }

    @Override
    public void onCreate() {
        try {
            PackageManager packageManager = getPackageManager();
            // Looked up on the runtime class of the package manager instance, taking a long byte
            // count and an observer.
            mFreeStorageAndNotifyMethod = packageManager.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reset first so a null intent leaves no action from an earlier start.
        currentAction = null;
        if (intent != null)
            currentAction = intent.getAction();

        if (currentAction != null) {
            // Replaces any listener a bound client set; each completion callback calls stopping(),
            // so when two tasks run in parallel the later one triggers the stop.
            setOnActionListener(new OnActionListener() {
                @Override
                public void onCleanStarted(Context context) {
                    mIsCleaned = false;
                    mIsCleaning = true;
                }

                @Override
                public void onCleanCompleted(Context context) {
                    mIsCleaned = true;
                    stopping();
                }

                @Override
                public void onKillStarted(Context context) {
                    mIsKilled = false;
                    mIsKilling = true;
                }

                @Override
                public void onKillCompleted(Context context) {
                    mIsKilled = true;
                    stopping();
                }
            });

            // Each branch sets the flag of the half it does not run, so the one task's completion
            // alone satisfies stopping(). Example: KILL_AND_EXIT sets mIsCleaned, KillBg ends,
            // onKillCompleted sets mIsKilled, and stopping() proceeds.
            if (currentAction.equals(ACTION_CLEAN_AND_EXIT)) {
                mIsKilled = true;
                new TaskClean().execute();
            } else if (currentAction.equals(ACTION_KILL_AND_EXIT)) {
                mIsCleaned = true;
                new KillBg().execute();
            } else if (currentAction.equals(ACTION_CLEAN_AND_KILL)) {
                // Above SDK 21 the kill half is not run, so it is marked done in advance there.
                mIsKilled = Utils.CURRENT_VERSION > Build.VERSION_CODES.LOLLIPOP;
                // With both tasks running, the first to finish calls stopping() while one flag is
                // still false and nothing happens; the second completes the pair.
                new TaskClean().execute();
                if (Utils.CURRENT_VERSION <= Build.VERSION_CODES.LOLLIPOP) {
                    new KillBg().execute();
                }
            }
        }
        // Not sticky: if the system kills the service, it is not recreated until a new start
        // command arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Reached from onPostExecute callbacks, so it runs on the main thread.
     */
    private void stopping() {
        if (mIsCleaned && mIsKilled) {
            // Flags are cleared before reporting so a repeat call does not broadcast twice and a
            // later start begins fresh.
            mIsCleaned = false;
            mIsKilled = false;

            // Receivers registered with LocalBroadcastManager for "broadcastService" learn which
            // action finished from the "action" extra.
            Intent intent = new Intent("broadcastService");
            intent.putExtra("action", currentAction);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            // The Handler uses the calling main thread's looper; the service stops two seconds
            // after the broadcast.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            }, 2 * 1000);
        }
    }

    public void setOnActionListener(OnActionListener listener) {
        this.mOnActionListener = listener;
    }

    public class CleanerServiceBinder extends Binder {
        public CleanerService getService() {
            return CleanerService.this;
        }
    }

    /**
     * Callbacks fired on the main thread from the tasks' onPreExecute and onPostExecute.
     */
    public interface OnActionListener {
        void onCleanStarted(Context context);

        void onCleanCompleted(Context context);

        void onKillStarted(Context context);

        void onKillCompleted(Context context);
    }

    private class TaskClean extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Reset on the main thread before the background work adds to it.
            cleanedCache = 0;
            if (mOnActionListener != null) mOnActionListener.onCleanStarted(CleanerService.this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Counted down by the observer, so this worker thread waits for the system to finish
            // the storage request before deleting external caches.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            // StatFs of the internal data volume; its total size is the amount of free space
            // requested.
            final StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            try {
                // Skipped where onCreate found no such method; the external cleanup still runs.
                if (mFreeStorageAndNotifyMethod != null) {
                    // Block count and size are widened to long before multiplying: 2,000,000
                    // blocks of 4096 bytes give 8,192,000,000, past the int range.
                    mFreeStorageAndNotifyMethod.invoke(getPackageManager(), (long)stat.getBlockCount() * (long)stat.getBlockSize(), new IPackageDataObserver.Stub() {
                        @Override
                        public void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {
                            countDownLatch.countDown();
                        }
                    });
                    countDownLatch.await();
                }
            } catch (InvocationTargetException | InterruptedException | IllegalAccessException e) {
                e.printStackTrace();
            }

            // Only mounted external storage is touched; otherwise just the log line runs and the
            // task still reports completion.
            if (isExternalStorageWritable()) {
                final File CacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data");
                // Pattern for each app folder's cache path, e.g. entry pkg gives
                // .../Android/data/pkg/cache.
                final String cacheDirStructure = CacheDir.getAbsolutePath() + "/%s/cache";
                // listFiles returns null when the folder is missing or unreadable, leaving nothing
                // to iterate.
                final File[] files = CacheDir.listFiles();

                if (files != null) {
                    for (File file : files) {
                        File cache = new File(String.format(cacheDirStructure, file.getName()));
                        // With onlyGarbage true, a missing or non-directory cache path counts as
                        // success, so apps without a cache folder are passed over.
                        boolean success = deleteDirectory(cache, true); // recursive delete
                        // The first failed delete ends the whole pass; onPostExecute still runs
                        // and reports completion.
                        if (!success) return null;
                    }
                }
            } else {
                Log.d(TAG, "External storage is unavailable");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mOnActionListener != null) mOnActionListener.onCleanCompleted(CleanerService.this);
            mIsCleaning = false;
        }

        /**
         * Deletes depth-first, children before their parent, since a directory is only removed
         * once empty; returns false at the first failure, leaving the rest in place.
         */
        private boolean deleteDirectory(File path, boolean onlyGarbage) {
            // Rechecked on every recursive call, so storage leaving the mounted state mid-pass
            // makes the delete fail.
            if (!isExternalStorageWritable()) return false;

            if (!path.exists() || (onlyGarbage && !path.isDirectory()))
                return true;
            if (path.isDirectory()) {
                File[] children = path.listFiles();
                if (children != null) {
                    for (File child : children) {
                        // Children use onlyGarbage false so plain files inside the cache folder
                        // are deleted too.
                        boolean success = deleteDirectory(child, false); // recursive
                        if (!success) return false;
                    }
                }
            }
            // The size is read before delete, since length is gone afterwards. Only successful
            // deletes add to the total, and only files count: a directory's length is unspecified.
            long size = path.isFile() ? path.length() : 0;
            boolean success = path.delete();
            if (success) {
                cleanedCache += size;
            }
            return success;
        }

        private boolean isExternalStorageWritable() {
            // Writable only when the state is exactly MEDIA_MOUNTED; a read-only mount fails this.
            String state = Environment.getExternalStorageState();
            return state.equals(Environment.MEDIA_MOUNTED);
        }
    }

    private class KillBg extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            if (mOnActionListener != null) mOnActionListener.onKillStarted(CleanerService.this);
            mIsKilling = false;
        }


        @Override
        protected Void doInBackground(Void... params) {
            // Running processes whose package part matches an entry here are left alone.
            List<String> listeBlanche = new ArrayList<String>();
            listeBlanche.add("system");
            listeBlanche.add("com.android.launcher2");
            listeBlanche.add("com.android.inputmethod.latin");
            listeBlanche.add("com.android.phone");
            listeBlanche.add("com.android.wallpaper");
            listeBlanche.add("com.google.process.gapps");
            listeBlanche.add("android.process.acore");
            listeBlanche.add("android.process.media");

            int compteProcessusTues = 0;

            ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

            // May be null, hence the guard.
            List<ActivityManager.RunningAppProcessInfo> listeProcessus = am.getRunningAppProcesses();
            if (listeProcessus != null) {
                for (ActivityManager.RunningAppProcessInfo processus : listeProcessus) {
                    // Strips a colon suffix, so a secondary process pkg:remote is matched and
                    // killed as pkg.
                    String packageProcessus = processus.processName.split(":")[0];

                    // Skips this app's own package so it does not kill itself.
                    if (getPackageName().equals(packageProcessus))
                        continue;

                    if (!listeBlanche.contains(packageProcessus)) {
                        // Called once per matching process, so a package with several running
                        // processes is requested more than once.
                        am.killBackgroundProcesses(packageProcessus); // Nécessite <uses-permission android:name="android.permission.KILL_BACKGROUND_PROCESSES" />
                        compteProcessusTues++;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Fires onKillCompleted, which may trigger stopping().
            if (mOnActionListener != null) mOnActionListener.onKillCompleted(CleanerService.this);
            mIsKilling = false;
        }
    }
}
