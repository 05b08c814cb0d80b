/*
 * Reads a view's screen position once, at construction. left and top are not refreshed if the
 * window moves afterwards.
 */
package io.lastcrash.sdk;

import android.view.View;
import android.view.WindowManager;

/**
 * A window's root view, its layout and where it sits on the screen.
 */
class CaptureViewInfo {
    final View view;
    final WindowManager.LayoutParams layoutParams;
    final int left;
    final int top;

    CaptureViewInfo(View view, WindowManager.LayoutParams layoutParams) {
        this.view = view;
        this.layoutParams = layoutParams;
        int[] location = new int[2];
        // getLocationOnScreen writes x into index 0 and y into index 1 of the two-element array.
        view.getLocationOnScreen(location);
        this.left = location[0];
        this.top = location[1];
    }
}
