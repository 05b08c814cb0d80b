/*
 * Pairs a frame's bitmap with its timestamp. The report sender names each JPEG entry after that
 * timestamp.
 */
package io.lastcrash.sdk;

import android.graphics.Bitmap;

/**
 * One captured frame and when it was taken.
 */
class CaptureScreenshot {
    final long timestamp;
    final Bitmap bitmap;

    CaptureScreenshot(long timestamp, Bitmap bitmap) {
        this.timestamp = timestamp;
        this.bitmap = bitmap;
    }
}
