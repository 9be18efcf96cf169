/*
 * Static helpers that read device state through Android services (ActivityManager memory info,
 * external storage state, StatFs block counts) and turn a byte count into text with a unit in
 * steps of 1024.
 */
package net.nortenex.cleaner.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Locale;

/**
 * Readings of the device (SDK level, memory, storage) and byte counts formatted for people.
 */
public class Utils {

    public static final int CURRENT_VERSION = Build.VERSION.SDK_INT;

    /**
     * Indexed by how many times formatSize divided by 1024; TB is the last step.
     */
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Used share of RAM. For example, 1 GB available of 4 GB gives 100 - 25 = 75%.
     */
    public static int getRamPercentage(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        // The int cast truncates the share, so 1 GB free of 3 GB gives 33 and 67% used; a totalMem
        // of 0 gives NaN, which casts to 0, so 100.
        return 100 - (int) (((double) memoryInfo.availMem / (double) memoryInfo.totalMem) * 100);
    }

    public static boolean externalMemoryAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static long getTotalExternalMemorySize() {
        return getTotalSize(Environment.getExternalStorageDirectory());
    }

    public static long getTotalInternalMemorySize() {
        return getTotalSize(Environment.getDataDirectory());
    }

    /**
     * StatFs reports the whole file system that holds the path, not the size of the path's own
     * contents.
     */
    private static long getTotalSize(File path) {
        StatFs stat = new StatFs(path.getPath());
        // Both factors are widened to long before multiplying; 3,000,000 blocks of 4096 bytes
        // would overflow an int.
        return (long) stat.getBlockCount() * (long) stat.getBlockSize();
    }

    /**
     * Steps of 1024. For example, 512 gives "512 B", 1536 gives "1.50 KB" and 5242880 gives
     * "5.00 MB".
     */
    public static String formatSize(long size) {
        double value = size;
        int unit = 0;
        // Stops at TB even for larger values, so 2^51 bytes reads as 2048 TB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Plain bytes keep the exact integer, so 1023 stays "1023 B" and negative counts print
        // unchanged.
        if (unit == 0)
            return size + " " + UNITS[0];
        // Locale.US keeps the decimal point a dot whatever the device language.
        return String.format(Locale.US, "%.2f %s", value, UNITS[unit]);
    }
}
