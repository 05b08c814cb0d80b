/*
 * Three callbacks without arguments, all of which an implementer must provide.
 */
package io.lastcrash.sdk;

interface CaptureManagerListener {
    void captureManagerPause();

    void captureManagerUnpause();

    void captureManagerApplicationLowMemory();
}
