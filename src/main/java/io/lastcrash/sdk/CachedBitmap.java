/*
 * A mutable holder whose width and height record what the bitmap was made for.
 */
package io.lastcrash.sdk;

import android.graphics.Bitmap;

/**
 * A bitmap kept for reuse while its size stays the same.
 */
class CachedBitmap {
    int width;
    int height;
    Bitmap bitmap;
}
