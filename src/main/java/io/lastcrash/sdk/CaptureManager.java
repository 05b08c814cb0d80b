/*
 * Keeps a rolling in-memory ring of downscaled screenshots of the app's windows, taken on a
 * main-thread timer while the process is in the foreground. Each tick of takeScreenshot checks
 * memory and the timing rules in shouldCapture. It then grabs pixels either asynchronously, by
 * PixelCopy from each window surface on API 24 and up, or synchronously, by drawing root views
 * onto a bitmap; storeScreenshot files the result at cursor. View-tree callbacks only stamp
 * lastDraw, activity callbacks move the weak activity reference and listeners, and process
 * lifecycle events toggle foreground. Window roots, layout params and surfaces are read through
 * reflected fields, and bitmaps are reused from a cache keyed mostly by ring slot.
 */
package io.lastcrash.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.core.graphics.BitmapCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*package*/ class CaptureManager
        implements LifecycleObserver,
        ViewTreeObserver.OnDrawListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        ViewTreeObserver.OnGlobalFocusChangeListener,
        Application.ActivityLifecycleCallbacks,
        ViewTreeObserver.OnScrollChangedListener {

    /**
     * Field names read reflectively: the holder object from the activity's window manager, its
     * lists of window roots and layout params, and each root's view and surface.
     */
    private static final String FIELD_NAME_GLOBAL = "mGlobal";
    private static final String FIELD_NAME_ROOTS = "mRoots";
    private static final String FIELD_NAME_PARAMS = "mParams";
    private static final String FIELD_NAME_VIEW = "mView";
    private static final String FIELD_NAME_SURFACE = "mSurface";

    private File imageDirectory;
    /**
     * Ring slots in use. The constructor and low-memory ticks can lower it, and once it reaches 0
     * capture stops.
     */
    private int frames;
    /**
     * Slot the next stored frame goes into. It is also the cache key of that slot's reused bitmap,
     * so the bitmap a frame holds is erased and redrawn when the ring comes round to it again.
     */
    private int cursor = 0;
    private int framesInterval;
    private boolean writtenImages = false;
    private boolean videoEnabled = false;
    private boolean activityActive;
    private boolean foreground;
    /**
     * True from the start of a grab until storeScreenshot runs or the grab is abandoned;
     * takeScreenshot starts no new grab while it is set.
     */
    private boolean processingScreenshot;
    private boolean videoPaused;
    /**
     * Set when a tick found a draw too recent to capture, so the next quiet tick captures even if
     * no further draw happened.
     */
    private boolean delayedCapture;
    private Paint bitmapPaint = null;
    private int videoQuality;
    private int anrTimeout;
    /**
     * Reusable bitmaps by name: the slot index for frame bitmaps, "getBitmapOfView" plus the slot
     * index for drawing-cache copies, and one shared scratch name for per-surface copies.
     */
    private Map<String, CachedBitmap> cachedBitmaps = new HashMap<>();
    /**
     * Weak so a finished activity can be collected; onActivityResumed replaces it with the
     * activity now in front.
     */
    private WeakReference<Activity> activity;
    private Application application;
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;
    private String uuid;
    private CaptureManagerListener captureManagerListener;
    /**
     * Time the last foreground tick ended, captured or not. Zero means unset, and it is zeroed on
     * every resume, pause, foreground and background event.
     */
    private long lastTakeScreenshot;
    /**
     * Time of the latest draw, layout, focus, scroll or window event from an observed view tree;
     * zero means unset.
     */
    private long lastDraw;
    private float displayRefreshRate;
    private float displayRefreshInterval;
    private float framesPerSecond;
    /**
     * Minimum spacing in milliseconds between captures and the quiet time needed after a draw,
     * computed in the constructor.
     */
    private float displayRefreshCaptureInterval;
    private boolean activeViewObserving;
    private float videoSize = 1.0f;
    /**
     * Main-thread handler that runs the capture timer.
     */
    private Handler handler;
    /**
     * Handler that receives PixelCopy results.
     */
    private Handler surfaceHandler;
    /**
     * Runs one tick. If takeScreenshot throws, the exception is logged, but the repost at the end
     * of takeScreenshot never runs, so the timer stops.
     */
    private Runnable screenshotRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                takeScreenshot();
            } catch (Exception e) {
                Log.e("LastCrash", e.getMessage());
            }
        }
    };
    private Object activityLock;
    /**
     * Bitmap pixels per screen pixel: the inverse of the display density times videoSize.
     */
    private float scale;
    private CaptureScreenshot[] captureScreenshots;
    private Thread anrThread;

    private ViewTreeObserver.OnWindowAttachListener onWindowAttachListener;
    private ViewTreeObserver.OnWindowFocusChangeListener onWindowFocusChangeListener;

    /**
     * Sets up capture state. Only if video is still enabled after the memory cap does it attach
     * listeners, compute the capture interval, observe the lifecycles and post the first tick. The
     * activity must already have a window and display, since both are read here.
     */
    public CaptureManager(Activity activity,
                          File imageDirectory,
                          String uuid,
                          int framesInterval,
                          int frames,
                          int anrTimeout,
                          boolean videoEnabled,
                          float videoSize,
                          int videoQuality,
                          CaptureManagerListener captureManagerListener) {
        this.imageDirectory = imageDirectory;
        this.framesInterval = framesInterval;
        this.frames = frames;
        // Sized from the requested count before the memory cap below. Later cuts to frames leave
        // the array length alone, so only the first frames slots keep being rewritten; a
        // low-memory tick clears the slots past that.
        this.captureScreenshots = new CaptureScreenshot[this.frames];
        this.handler = new Handler(Looper.getMainLooper());
        this.activity = new WeakReference<>(activity);
        this.application = activity.getApplication();
        this.anrTimeout = anrTimeout;
        this.activityLock = new Object();
        this.activityActive = true;
        this.foreground = true;
        this.uuid = uuid;
        this.processingScreenshot = false;
        this.videoPaused = false;
        this.captureManagerListener = captureManagerListener;
        this.videoEnabled = videoEnabled;
        // The no-argument Handler binds to the looper of the thread running this constructor and
        // throws if that thread has none, so construction must happen on a looper thread.
        this.surfaceHandler = new Handler();
        this.videoSize = videoSize;
        this.videoQuality = videoQuality;
        this.delayedCapture = false;

        // This paint is used whenever one bitmap is drawn scaled onto another. Quality 3
        // anti-aliases, filters and dithers, quality 2 drops dithering, and any other value only
        // filters.
        if (videoQuality == 3) {
            this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG |
                    Paint.FILTER_BITMAP_FLAG |
                    Paint.DITHER_FLAG);
        } else if (videoQuality == 2) {
            this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG |
                    Paint.FILTER_BITMAP_FLAG);
        } else {
            this.bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.scale = 1f;

        // Scale goes from pixels to density-independent units but never enlarges. For example,
        // density 2.625 gives 0.381, while density 0.75 leaves 1.
        if (displayMetrics.density >= 1.0f) {
            this.scale = 1.0f / displayMetrics.density;
        }

        this.scale = this.scale * this.videoSize;

        // The ring may use at most a tenth of available memory. For example, a 1080×2400 screen at
        // scale 0.381 gives 411×914×4 = 1,502,616 bytes a frame; with 1.5 GB free the cap is
        // 150,000,000 bytes, so 120 requested frames are cut to 99.
        ActivityManager.MemoryInfo memoryInfo = getAvailableMemory(activity);

        if (memoryInfo != null) {
            Point point = getCaptureScreenSize(activity);
            int writeImageWidth = (int) (point.x * this.scale);
            int writeImageHeight = (int) (point.y * this.scale);
            long maxVideoMemory = (long) (memoryInfo.availMem * 0.1d);
            int videoMemUsed = (writeImageWidth * writeImageHeight * 4);

            if ((this.frames * videoMemUsed) > maxVideoMemory) {
                this.frames = (int) (maxVideoMemory / videoMemUsed);
                Log.d("LastCrash", "Frames=" + this.frames + " due to memory.");
            }
        }

        // With no frames left, no listeners are attached and no tick is ever posted, so capture
        // never starts.
        if (this.frames == 0) {
            this.videoEnabled = false;
        }

        if (this.videoEnabled) {
            activity.getWindow().getDecorView().getViewTreeObserver().addOnDrawListener(this);
            activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(this);
            activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
            activity.getWindow().getDecorView().getViewTreeObserver().addOnScrollChangedListener(this);

            // Window attach, detach and focus changes count as screen updates, just like draws.
            onWindowAttachListener = new ViewTreeObserver.OnWindowAttachListener() {
                @Override
                public void onWindowAttached() {
                    onScreenUpdate();
                }

                @Override
                public void onWindowDetached() {
                    onScreenUpdate();
                }
            };

            onWindowFocusChangeListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    onScreenUpdate();
                }
            };

            activity.getWindow().getDecorView().getViewTreeObserver().addOnWindowAttachListener(onWindowAttachListener);
            activity.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(onWindowFocusChangeListener);

            // The refresh rate is read once, so later changes to the display rate are not
            // reflected.
            this.displayRefreshRate = activity.getWindowManager().getDefaultDisplay().getRefreshRate();
            this.displayRefreshInterval = 1000f / this.displayRefreshRate;
            this.framesPerSecond = 1000f / framesInterval;
            // The capture interval is the whole refreshes in one frame times one refresh period,
            // so it never exceeds the ticks' spacing. For example, framesInterval 100 ms gives 10
            // fps, and at 60 Hz that is 6 × 16.67 = 100 ms.
            this.displayRefreshCaptureInterval = (float) Math.floor(this.displayRefreshRate / this.framesPerSecond) * this.displayRefreshInterval;

            // The interval is never shorter than one refresh. For example, framesInterval 10 gives
            // 0 refreshes, which is raised to 16.67 ms.
            if (this.displayRefreshCaptureInterval < this.displayRefreshInterval) {
                this.displayRefreshCaptureInterval = this.displayRefreshInterval;
            }

            // Adds process start and stop observation, which drives foreground.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

            // Activity callbacks are registered before the first tick, which is posted
            // framesInterval milliseconds from now.
            monitorActivity();
            fireScreenshot();
        }
    }

    /**
     * Only shouldCapture reads videoPaused, so ticks, memory checks and the timer keep running
     * while paused; only storing new frames stops.
     */
    public void pause() {
        videoPaused = true;

        captureManagerListener.captureManagerPause();
    }

    public void unpause() {
        videoPaused = false;

        captureManagerListener.captureManagerUnpause();
    }

    /**
     * One timer tick. Outside the foreground, or once video is disabled, it only reposts itself.
     * Otherwise it checks the ring's memory, asks shouldCapture, grabs a frame and reposts, except
     * after a stop for low memory.
     */
    private void takeScreenshot() {
        if (foreground && videoEnabled) {
            Activity activity = this.activity.get();

            if (activity != null) {
                ActivityManager.MemoryInfo memoryInfo = getAvailableMemory(activity);
                // Taken before the grab and stored with the frame, so an asynchronous copy keeps
                // the tick's time rather than its completion time.
                long timestamp = System.currentTimeMillis();
                Point point = getCaptureScreenSize(activity);
                int writeImageWidth = (int) (point.x * this.scale);
                int writeImageHeight = (int) (point.y * this.scale);
                // The memory check is repeated each tick because free memory and the screen size,
                // for example after rotation, can change.
                long maxVideoMemory = (long) (memoryInfo.availMem * 0.1d);
                int videoMemUsed = (writeImageWidth * writeImageHeight * 4);
                int videoMem = (this.frames * videoMemUsed);

                if (!memoryInfo.lowMemory && videoMem < maxVideoMemory) {
                    if (shouldCapture(timestamp) && !this.processingScreenshot) {
                        this.processingScreenshot = true;

                        // PixelCopy needs API 24. Below that, or when no surface could be copied,
                        // the frame is drawn synchronously and stored at once.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                                || !grabScreenPixelCopy(activity,
                                timestamp,
                                writeImageWidth,
                                writeImageHeight)) {
                            storeScreenshot(grabScreen(activity, writeImageWidth, writeImageHeight, this.scale), timestamp);
                        }
                    }
                } else {
                    // The ring shrinks to what fits, or to half if it already fits but the system
                    // reports low memory. For example, 40 frames with room for 60 but the
                    // lowMemory flag set becomes 20.
                    int availFrames = (int) (maxVideoMemory / videoMemUsed);

                    if (availFrames < this.frames) {
                        this.frames = availFrames;
                    } else {
                        this.frames = this.frames / 2;
                    }
                    // Frames and bitmaps beyond the new count are let go, and the ring restarts
                    // within it.
                    for (int i = this.frames; i < captureScreenshots.length; i++) {
                        captureScreenshots[i] = null;
                        cachedBitmaps.remove(i + "");
                        cachedBitmaps.remove("getBitmapOfView" + i);
                    }
                    // Guards the modulo against a zero ring, which ends capture just below.
                    if (this.frames > 0) {
                        cursor = cursor % this.frames;
                    }

                    Log.d("LastCrash", "Frames=" + this.frames + " due to memory.");

                    // Returning here skips the repost, so the timer ends for good.
                    if (this.frames == 0) {
                        this.videoEnabled = false;

                        Log.d("LastCrash", "Low memory. Stopping capture.");

                        return;
                    } else {
                        captureManagerListener.captureManagerApplicationLowMemory();

                        Log.d("LastCrash", "Low memory. Skipping capture.");
                    }
                }
            }

            // Stamped after every foreground tick, captured or not, so the spacing checks in
            // shouldCapture measure from the last tick.
            lastTakeScreenshot = System.currentTimeMillis();
        }

        fireScreenshot();
    }

    /**
     * Fresh system memory figures; ActivityManager fills the object that is passed in.
     */
    private ActivityManager.MemoryInfo getAvailableMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        return memoryInfo;
    }

    /**
     * Decides whether this tick may capture. It refuses while paused, too soon after the last
     * tick, while the screen is still changing, when nothing was drawn since the last tick, or
     * when this tick came late. It also fills both timestamps when they are unset.
     */
    private boolean shouldCapture(long timestamp) {
        boolean shouldCapture = !videoPaused && videoEnabled;
        // Measured before the timestamps below are initialised.
        long sinceLastScreenshot = timestamp - lastTakeScreenshot;

        // With a 100 ms interval, a tick 60 ms after the last one is refused; the check is skipped
        // while lastTakeScreenshot is unset.
        if (lastTakeScreenshot > 0 &&
                sinceLastScreenshot < displayRefreshCaptureInterval) {
            shouldCapture = false;
        }

        // A draw inside the interval means the screen is still moving, so capture waits. For
        // example, with a draw at 950 and a tick at 1000, 50 < 100 delays it; at the tick at 1100,
        // 150 ≥ 100 and the pending delay lets it capture. Without a pending delay, a frame is
        // skipped if no draw came after the last tick.
        if ((timestamp - lastDraw) < displayRefreshCaptureInterval) {
            delayedCapture = true;
            shouldCapture = false;
        } else if (delayedCapture) {
            delayedCapture = false;
        } else if (lastDraw < lastTakeScreenshot) {
            shouldCapture = false;
        }

        // On the first tick after a reset the unset values are filled in, so later ticks have a
        // baseline.
        if (lastDraw == 0) {
            lastDraw = timestamp;
        }

        if (lastTakeScreenshot == 0) {
            lastTakeScreenshot = timestamp;
        }

        // Late ticks are refused. With framesInterval 100 and interval 100, more than 200 ms since
        // the last tick fails. After a reset, sinceLastScreenshot was taken against zero, so the
        // first tick after each reset never captures.
        if (sinceLastScreenshot > (long) Math.ceil((double) this.framesInterval + displayRefreshCaptureInterval)) {
            shouldCapture = false;
        }

        return shouldCapture;
    }

    /**
     * Runs on the main thread for the synchronous path and on surfaceHandler for PixelCopy
     * results. It always clears processingScreenshot.
     */
    private void storeScreenshot(Bitmap bitmap, final long timestamp) {
        // A low-memory tick may have ended capture while a copy was pending: nothing is stored.
        if (frames > 0) {
            CaptureScreenshot captureScreenshot = new CaptureScreenshot(timestamp, bitmap);
            captureScreenshots[cursor] = captureScreenshot;
            // Wraps round the ring; with 5 frames, slot 4 is followed by slot 0.
            cursor = (cursor + 1) % frames;
        }
        processingScreenshot = false;
    }

    /**
     * Each tick schedules the next one, so the timer is a chain of one-shot posts rather than a
     * fixed-rate timer.
     */
    private void fireScreenshot() {
        handler.postDelayed(screenshotRunnable, framesInterval);
    }

    /**
     * Starts an asynchronous copy and returns true once it has been handed on, even if it later
     * fails (then no frame is stored for this tick). It returns false when there is no surface,
     * the single surface is invalid or no bitmap could be had, and the caller then draws
     * synchronously.
     */
    private boolean grabScreenPixelCopy(final Activity activity,
                                        final long timestamp,
                                        int writeImageWidth,
                                        int writeImageHeight) {
        List<CaptureSurfaceInfo> captureSurfaceInfos = getSurfaces(activity);

        if (captureSurfaceInfos.isEmpty()) {
            return false;
        } else if (captureSurfaceInfos.size() == 1) {
            final CaptureSurfaceInfo captureSurfaceInfo = captureSurfaceInfos.get(0);

            if (captureSurfaceInfo.surface.isValid()) {
                final Bitmap bitmap = safeCreateBitmapWithCache(cursor + "", activity, writeImageWidth, writeImageHeight, Bitmap.Config.ARGB_8888);

                if (bitmap != null) {
                    pixelCopySurfaceIntoBitmap(bitmap,
                            timestamp,
                            captureSurfaceInfo.surface);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            // With several windows, each surface is copied and composited in turn onto the slot
            // bitmap.
            final Bitmap bitmap = safeCreateBitmapWithCache(cursor + "", activity, writeImageWidth, writeImageHeight, Bitmap.Config.ARGB_8888);

            if (bitmap != null) {
                pixelCopySurfacesIntoBitmap(
                        activity,
                        bitmap,
                        timestamp,
                        captureSurfaceInfos);
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Copies one surface into bitmap and stores it on success; any failure, including an invalid
     * surface, only clears processingScreenshot.
     */
    private void pixelCopySurfaceIntoBitmap(final Bitmap bitmap,
                                            final long timestamp,
                                            Surface surface) {
        if (!surface.isValid()) {
            processingScreenshot = false;

            return;
        }

        PixelCopy.request(surface, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int copyResult) {
                if (copyResult == PixelCopy.SUCCESS) {
                    storeScreenshot(bitmap, timestamp);
                } else {
                    processingScreenshot = false;
                }
            }
        }, surfaceHandler);
    }

    /**
     * Copies the first surface into a scratch bitmap, draws it at its scaled position on bitmap,
     * then recurses on the rest from the copy callback. Copies therefore run one after another,
     * and only the last one stores the frame; any failure abandons the whole frame.
     */
    private void pixelCopySurfacesIntoBitmap(final Activity activity,
                                             final Bitmap bitmap,
                                             final long timestamp,
                                             List<CaptureSurfaceInfo> params) {
        if (params.isEmpty()) {
            processingScreenshot = false;
            return;
        }

        final CaptureSurfaceInfo captureSurfaceInfo = params.get(0);

        if (!captureSurfaceInfo.surface.isValid()) {
            processingScreenshot = false;

            return;
        }

        final List<CaptureSurfaceInfo> nextSurfaces;

        // subList is a view over params, so the list must not be changed while the chain runs.
        if (params.size() > 1) {
            nextSurfaces = params.subList(1, params.size());
        } else {
            nextSurfaces = null;
        }

        // Negative insets widen the copied area by twice the elevation on each side. For example,
        // elevation 24 gives inset -48, so an 800-wide window at x 100 becomes 896 wide at x 52,
        // both then multiplied by scale.
        int w = (int) ((captureSurfaceInfo.layoutParams.width - captureSurfaceInfo.insets.left - captureSurfaceInfo.insets.right) * scale);
        int h = (int) ((captureSurfaceInfo.layoutParams.height - captureSurfaceInfo.insets.top - captureSurfaceInfo.insets.bottom) * scale);

        // A size that works out to zero falls back to the whole target bitmap. A negative size
        // skips the branch below and abandons the frame.
        if (w == 0) {
            w = bitmap.getWidth();
        }

        if (h == 0) {
            h = bitmap.getHeight();
        }

        final int scaledX = (int) ((captureSurfaceInfo.layoutParams.x + captureSurfaceInfo.insets.left) * scale);
        final int scaledY = (int) ((captureSurfaceInfo.layoutParams.y + captureSurfaceInfo.insets.top) * scale);

        if (h > 0 && w > 0) {
            if (!captureSurfaceInfo.surface.isValid()) {
                processingScreenshot = false;

                return;
            }

            // One scratch bitmap serves every surface. Reuse works because the next copy is only
            // requested after this one has been drawn onto bitmap.
            final Bitmap surfaceBitmap = safeCreateBitmapWithCache("pixelCopySurfacesIntoBitmap", activity, w, h, Bitmap.Config.ARGB_8888);

            if (surfaceBitmap == null) {
                processingScreenshot = false;

                return;
            }

            PixelCopy.request(captureSurfaceInfo.surface, surfaceBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    if (copyResult == PixelCopy.SUCCESS) {
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawBitmap(surfaceBitmap, scaledX, scaledY, bitmapPaint);

                        if (nextSurfaces != null) {
                            pixelCopySurfacesIntoBitmap(activity, bitmap, timestamp, nextSurfaces);
                        } else {
                            storeScreenshot(bitmap, timestamp);
                        }
                    } else {
                        processingScreenshot = false;
                    }
                }
            }, surfaceHandler);
        } else {
            processingScreenshot = false;
        }
    }

    /**
     * Builds the list of valid window surfaces with their layout params and elevation insets,
     * ordered by window type. Each root is paired with the params at the same index, and roots
     * lacking a view or proper WindowManager.LayoutParams are skipped.
     */
    private List<CaptureSurfaceInfo> getSurfaces(Activity activity) {
        List<CaptureSurfaceInfo> surfaces = new ArrayList<>();

        try {
            Object global = getFieldValue(FIELD_NAME_GLOBAL, activity.getWindowManager());
            Object roots = getFieldValue(FIELD_NAME_ROOTS, global);
            Object layoutParams = getFieldValue(FIELD_NAME_PARAMS, global);

            if (roots != null && roots instanceof List && layoutParams != null && layoutParams instanceof List) {
                List<Object> rootsList = (List<Object>) roots;
                List<Object> layoutParamsList = (List<Object>) layoutParams;

                for (int i = 0; i < rootsList.size(); i++) {
                    Surface surface = (Surface) getFieldValue(FIELD_NAME_SURFACE, rootsList.get(i));
                    View view = (View) getFieldValue(FIELD_NAME_VIEW, rootsList.get(i));

                    if (surface != null && surface.isValid()) {
                        if (view != null) {
                            if (layoutParamsList.get(i) == null || !(layoutParamsList.get(i) instanceof WindowManager.LayoutParams)) {
                                continue;
                            }

                            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) layoutParamsList.get(i);

                            // A window with a single child also counts the child's elevation.
                            float elevation = view.getElevation();

                            if (view instanceof ViewGroup) {
                                ViewGroup viewGroup = (ViewGroup) view;

                                if (viewGroup.getChildCount() == 1) {
                                    elevation += viewGroup.getChildAt(0).getElevation();
                                }
                            }

                            int inset = (int) (elevation * -2);

                            Rect rect = new Rect(inset, inset, inset, inset);

                            CaptureSurfaceInfo captureSurfaceInfo = new CaptureSurfaceInfo(surface, lp, rect);

                            if (captureSurfaceInfo.surface.isValid()) {
                                surfaces.add(captureSurfaceInfo);
                            }
                        }
                    }
                }
            }

            // Ascending window type puts lower layers first, so higher ones are composited on top.
            Collections.sort(surfaces, new Comparator<CaptureSurfaceInfo>() {
                @Override
                public int compare(CaptureSurfaceInfo o1, CaptureSurfaceInfo o2) {
                    return o1.layoutParams.type - o2.layoutParams.type;
                }
            });
        } catch (Exception e) {
            // An exception leaves the surfaces gathered so far, unsorted, since the sort is
            // skipped.
            Log.e("LastCrash", "getSurfaces caught exception " + e.getMessage());
        }

        return surfaces;
    }

    /**
     * Drawing the root views comes first; if that yields nothing, the decor view's drawing cache
     * is copied and scaled to the target size.
     */
    private Bitmap grabScreen(Activity activity, int writeImageWidth, int writeImageHeight, float scale) {
        Bitmap bitmap = grabScreenKitKat(activity, writeImageWidth, writeImageHeight, scale);

        if (bitmap != null) {
            return bitmap;
        }

        bitmap = grabApplicationView(activity);

        if (bitmap != null) {
            return scaleBitmap(activity, writeImageWidth, writeImageHeight, bitmap);
        }

        return null;
    }

    /**
     * Get the list of views attached to the specified activity window manager (i.e. root-views).
     * This might include Dialog, Popup, and TooltipWindow's when calling from your application.
     *
     * @param activity   The activity.
     * @param visibleRec Retrieves views in the specified rectangle.
     * @return All visible decore views.
     */
    @SuppressWarnings("unchecked")
    /*package*/ List<CaptureViewInfo> getRootViews(Activity activity, Rect visibleRec) {
        List<CaptureViewInfo> rootViews = new ArrayList<>();

        try {
            Object global = getFieldValue(FIELD_NAME_GLOBAL, activity.getWindowManager());
            Object roots = getFieldValue(FIELD_NAME_ROOTS, global);
            Object params = getFieldValue(FIELD_NAME_PARAMS, global);

            List<Object> viewRoots = null;
            List<Object> layoutParams = null;

            // The reflected fields may be collections or arrays; both are copied into lists. Any
            // other shape leaves the lists null and returns no roots.
            if (roots != null && params != null) {
                if (roots instanceof Collection && params instanceof Collection) {
                    viewRoots = new ArrayList<>();
                    layoutParams = new ArrayList<>();

                    viewRoots.addAll((Collection) roots);
                    layoutParams.addAll((Collection) params);
                } else if (roots.getClass().isArray() && params.getClass().isArray()) {
                    viewRoots = new ArrayList<>();
                    layoutParams = new ArrayList<>();

                    int rootLen = Array.getLength(roots);

                    for (int i = 0; i < rootLen; i++) {
                        viewRoots.add(Array.get(roots, i));
                    }

                    int paramsLen = Array.getLength(params);

                    for (int i = 0; i < paramsLen; i++) {
                        layoutParams.add(Array.get(params, i));
                    }
                }
            }

            if (viewRoots != null && layoutParams != null) {
                // Roots are paired with params by index. Hidden views and those without
                // WindowManager.LayoutParams are skipped.
                for (int i = 0; i < viewRoots.size(); i++) {
                    View view = (View) getFieldValue(FIELD_NAME_VIEW, viewRoots.get(i));

                    if (view == null) {
                        continue;
                    } else if (!view.isShown() || view.getVisibility() != View.VISIBLE) {
                        continue;
                    }

                    if (layoutParams.get(i) == null || !(layoutParams.get(i) instanceof WindowManager.LayoutParams)) {
                        continue;
                    }

                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) layoutParams.get(i);
                    Rect rect = new Rect();
                    view.getGlobalVisibleRect(rect);

                    // intersect trims rect in place; only whether the window overlaps the screen
                    // matters, so roots entirely off-screen are dropped.
                    if (rect.intersect(visibleRec)) {
                        rootViews.add(new CaptureViewInfo(view, lp));
                    }
                }
            }
        } catch (Exception e) {
            // An exception mid-scan keeps the roots found so far, and they are still sorted below.
            Log.e("LastCrash", "getRootViews caught exception " + e.getMessage());
        }

        Collections.sort(rootViews, new Comparator<CaptureViewInfo>() {
            @Override
            public int compare(CaptureViewInfo o1, CaptureViewInfo o2) {
                return o1.layoutParams.type - o2.layoutParams.type;
            }
        });

        return rootViews;
    }

    /**
     * Looks only at fields declared on the object's own class, not inherited ones. It returns null
     * for a null object, a missing field or any access failure.
     */
    private Object getFieldValue(String fieldName, Object object) {
        try {
            if (object != null && object.getClass() != null) {
                Field field = object.getClass().getDeclaredField(fieldName);

                if (field != null) {
                    field.setAccessible(true);

                    return field.get(object);
                }
            }
        } catch (Exception e) {
            Log.e("LastCrash", "getFieldValue caught exception: " + e.getMessage());
        }

        return null;
    }

    /**
     * Draws every visible root view, lowest window type first, onto the slot bitmap at the capture
     * size. It returns null when there are no roots or no memory for the bitmap.
     */
    private Bitmap grabScreenKitKat(Activity activity,
                                    int writeImageWidth,
                                    int writeImageHeight,
                                    float scale) {
        Point point = getCaptureScreenSize(activity);
        List<CaptureViewInfo> rootViews = getRootViews(
                activity,
                new Rect(0, 0, point.x, point.y));

        if (rootViews != null && !rootViews.isEmpty()) {
            Bitmap bitmap = safeCreateBitmapWithCache(cursor + "", activity, writeImageWidth, writeImageHeight, Bitmap.Config.ARGB_8888);

            if (bitmap != null) {
                // Starting at the largest int lets the first root set both coordinates.
                Point rootsOffset = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
                getRootsOffset(rootViews, rootsOffset);
                drawRootsToBitmap(rootViews, bitmap, rootsOffset, scale);
            } else {
                return null;
            }

            return bitmap;
        }

        return null;
    }

    /**
     * Fallback source: a copy of the decor root view's drawing cache at full size.
     */
    private Bitmap grabApplicationView(Activity activity) {
        return getBitmapOfView(activity.getWindow().getDecorView().getRootView());
    }

    /**
     * Returns the input itself when it already has the target size; otherwise draws it into the
     * slot bitmap. For example, a 1080×2400 cache at 411×914 is shrunk by about 0.38 each way.
     */
    private Bitmap scaleBitmap(Context context, int newWidth, int newHeight, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        Rect oldR = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect newR = new Rect(0, 0, newWidth, newHeight);

        if (oldR.equals(newR)) {
            return bitmap;
        }

        Bitmap scaledBmp = safeCreateBitmapWithCache(cursor + "", context, newWidth, newHeight, Bitmap.Config.ARGB_8888);

        if (scaledBmp != null) {
            Canvas canvas = new Canvas(scaledBmp);
            canvas.drawBitmap(bitmap, oldR, newR, bitmapPaint);
        } else {
            return null;
        }

        return scaledBmp;
    }

    /**
     * Copies the view's drawing cache through a byte buffer into a cached bitmap of the same size
     * and config, before the finally disables the cache. It returns null on any failure, with
     * Throwable caught, so out-of-memory errors are logged too.
     */
    private Bitmap getBitmapOfView(View view) {
        Bitmap b = null;

        if (view != null) {
            try {
                view.setDrawingCacheEnabled(true);

                try {
                    Bitmap viewBmp = view.getDrawingCache();

                    if (viewBmp != null) {
                        int size = BitmapCompat.getAllocationByteCount(viewBmp);
                        ByteBuffer bb = null;

                        // An empty allocation gives no buffer, and the method then returns null.
                        if (size != 0) {
                            bb = ByteBuffer.allocate(size);
                        }

                        if (bb != null) {
                            bb.rewind();
                            viewBmp.copyPixelsToBuffer(bb);
                            Bitmap copy = safeCreateBitmapWithCache("getBitmapOfView" + cursor, view.getContext(), viewBmp.getWidth(), viewBmp.getHeight(), viewBmp.getConfig());
                            bb.rewind();

                            if (copy != null) {
                                copy.copyPixelsFromBuffer(bb);
                                b = copy;
                            }
                        }
                    }
                } finally {
                    view.setDrawingCacheEnabled(false);
                }
            } catch (Throwable e) {
                Log.e("LastCrash", "Couldn't get bitmap of view: " + e.getMessage());
            }
        }

        return b;
    }

    /**
     * Roots are drawn in list order, so later ones cover earlier ones.
     */
    private void drawRootsToBitmap(List<CaptureViewInfo> roots,
                                   Bitmap bitmap,
                                   Point rootsOffset,
                                   float scale) {
        for (CaptureViewInfo rootInfo : roots) {
            drawRootToBitmap(rootInfo, bitmap, rootsOffset, scale);
        }
    }

    private void drawRootToBitmap(CaptureViewInfo rootInfo,
                                  Bitmap bitmap,
                                  Point rootsOffset,
                                  float scale) {
        if (rootInfo.layoutParams != null) {
            // A window that dims behind itself darkens everything drawn so far with black at alpha
            // dimAmount×255; for example, 0.6 gives 153.
            if ((rootInfo.layoutParams.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) ==
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
                Canvas canvas = new Canvas(bitmap);
                canvas.drawARGB((int) (rootInfo.layoutParams.dimAmount * 255), 0, 0, 0);
            }
        }

        // A bitmap that was recycled cannot be drawn into, so the root is skipped.
        if (bitmap.isRecycled()) {
            return;
        }

        Canvas canvas = new Canvas(bitmap);
        // Translating before scaling puts the offset in output pixels, and the view is then drawn
        // at scale from there.
        canvas.translate(
                (rootInfo.left * scale),
                (rootInfo.top * scale));
        canvas.scale(scale, scale);
        rootInfo.view.draw(canvas);
    }

    private void getRootsOffset(List<CaptureViewInfo> roots, Point rootsOffset) {
        for (CaptureViewInfo rootInfo : roots) {
            getRootOffset(rootInfo, rootsOffset);
        }
    }

    /**
     * Lowers rootsOffset to the smallest left and top of the roots seen so far.
     */
    private void getRootOffset(CaptureViewInfo rootInfo, Point rootsOffset) {
        if (rootInfo.left < rootsOffset.x) {
            rootsOffset.x = rootInfo.left;
        }
        if (rootInfo.top < rootsOffset.y) {
            rootsOffset.y = rootInfo.top;
        }
    }

    /*package*/
    Point getCaptureScreenSize(Activity activity) {
        Point size = new Point();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        size.x = dm.widthPixels;
        size.y = dm.heightPixels;

        return size;
    }

    /**
     * The callbacks below then follow every activity of the application.
     */
    private void monitorActivity() {
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Draws, layouts, focus, scroll and window events all stamp this time; shouldCapture waits for
     * it to be at least one interval old.
     */
    private void onScreenUpdate() {
        lastDraw = System.currentTimeMillis();
    }

    /**
     * Moves observation to the newly resumed activity and resets lastTakeScreenshot, so the next
     * tick only sets a new baseline.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (this.activityLock) {
            this.activity = new WeakReference<>(activity);

            activity.getWindow().getDecorView().getViewTreeObserver().addOnDrawListener(this);
            activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(this);
            activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
            activity.getWindow().getDecorView().getViewTreeObserver().addOnWindowAttachListener(onWindowAttachListener);
            activity.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(onWindowFocusChangeListener);

            this.activityActive = true;
            this.lastTakeScreenshot = 0;

            activeViewObserving = true;
        }
    }

    @Override
    public void onDraw() {
        onScreenUpdate();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * Detaches the listeners from the paused activity and clears both timestamps, so timing
     * restarts from scratch on the next resume.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (this.activityLock) {
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnWindowAttachListener(onWindowAttachListener);
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnWindowFocusChangeListener(onWindowFocusChangeListener);

            this.activityActive = false;
            this.lastTakeScreenshot = 0;
            this.lastDraw = 0;

            activeViewObserving = false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        this.foreground = false;
        this.lastTakeScreenshot = 0;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        this.foreground = true;
        this.lastTakeScreenshot = 0;
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        onScreenUpdate();
    }

    @Override
    public void onGlobalLayout() {
        onScreenUpdate();
    }

    /**
     * Get a {@link Bitmap} and check there is enough memory.
     *
     * @param context The context.
     * @param width   The width.
     * @param height  The height.
     * @param config  The config.
     * @return The created bitmap.
     */
    private Bitmap safeCreateBitmap(Context context, int width, int height, Bitmap.Config config) {
        ActivityManager.MemoryInfo memoryInfo = getAvailableMemory(context);

        // Needs twice the bitmap's ARGB bytes free and no low-memory flag. For example, 411×914
        // needs over 3,005,232 bytes; otherwise the listener hears of low memory and null is
        // returned.
        if (!memoryInfo.lowMemory && memoryInfo.availMem > ((width * height * 4) * 2L)) {
            return Bitmap.createBitmap(width, height, config);
        }

        captureManagerListener.captureManagerApplicationLowMemory();

        return null;
    }

    /**
     * Returns the bitmap cached under name, cleared to transparent, when its size matches.
     * Otherwise it recycles that one and creates a new one, caching it only on success.
     */
    private Bitmap safeCreateBitmapWithCache(String name, Context context, int width, int height, Bitmap.Config config) {
        CachedBitmap cachedBitmap = cachedBitmaps.get(name);

        if (cachedBitmap != null) {
            cachedBitmap.bitmap.eraseColor(Color.TRANSPARENT);

            if (cachedBitmap.width == width && cachedBitmap.height == height) {
                return cachedBitmap.bitmap;
            } else {
                // Recycling the old bitmap invalidates any stored frame that still refers to it.
                cachedBitmap.bitmap.recycle();

                cachedBitmaps.remove(name);
            }
        }

        Bitmap bitmap = safeCreateBitmap(context, width, height, config);

        if (bitmap != null) {
            CachedBitmap newCachedBitmap = new CachedBitmap();
            newCachedBitmap.width = width;
            newCachedBitmap.height = height;
            newCachedBitmap.bitmap = bitmap;
            cachedBitmaps.put(name, newCachedBitmap);

            return bitmap;
        }

        return null;
    }

    @Override
    public void onScrollChanged() {
        onScreenUpdate();
    }

    /**
     * Returns the live array, so later ticks overwrite its entries and their bitmaps. Unwritten
     * slots are null, and once the ring has wrapped, the slot at cursor holds the oldest frame.
     */
    public CaptureScreenshot[] getCaptureScreenshots() {
        return captureScreenshots;
    }

    /**
     * Follows process start and stop events; it is true from construction.
     */
    public boolean isForeground() {
        return foreground;
    }
}
