/*
 * A single-method callback with no arguments or result, fired through onCheckAllReady.
 */
package net.nortenex.cleaner.helpers;

public interface CheckAllReady {
    void onCheckAllReady();
}
