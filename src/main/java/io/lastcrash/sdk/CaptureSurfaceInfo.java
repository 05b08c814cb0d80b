/*
 * An immutable triple of surface, layout parameters and insets. All three are set once in the
 * constructor and read directly as fields by package code.
 */
package io.lastcrash.sdk;

import android.graphics.Rect;
import android.view.Surface;
import android.view.WindowManager;

/**
 * A window's surface, its layout and the insets to copy around it.
 */
class CaptureSurfaceInfo {
    final Surface surface;
    final WindowManager.LayoutParams layoutParams;
    final Rect insets;

    CaptureSurfaceInfo(Surface surface, WindowManager.LayoutParams layoutParams, Rect insets) {
        this.surface = surface;
        this.layoutParams = layoutParams;
        this.insets = insets;
    }
}
