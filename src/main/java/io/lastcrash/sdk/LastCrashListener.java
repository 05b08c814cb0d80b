/*
 * The app implements this. Its one method takes no arguments and returns nothing.
 */
package io.lastcrash.sdk;

/**
 * Told at setup that crash reports wait to be sent; the app then calls send() or clear().
 */
public interface LastCrashListener {
    void lastCrashDidCrash();
}
