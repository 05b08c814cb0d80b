/*
 * Keeps one process-wide crash and session reporter that, once given an API key and an activity,
 * stores a persistent device id, starts ACRA, and fetches a remote configuration on a background
 * thread, retrying every minute until a full configuration parses. The parsed settings drive setup
 * on the main thread, which uploads or announces pending crashes, watches network state, starts
 * frame capture, the freeze watchdog and the termination service, and begins the event cycle.
 * Events gather in a synchronized list, mostly appended on a dedicated handler thread, and are
 * sent through LastCrashUpload on a timer or written out when the app goes to the background or
 * terminates. OkHttp calls reported by the app add to request, byte and error totals under the
 * instance lock, and these totals become stats events on those same flushes.
 */
package io.lastcrash.sdk;

import android.Manifest;
import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Request;
import okhttp3.Response;

import org.acra.ACRA;
import org.acra.BuildConfig;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.data.StringFormat;

/**
 * Its callbacks come from several places: the capture manager reports pause and memory state, the
 * process lifecycle reports foreground changes, and the watchdog reports freezes and asks whether
 * a freeze report should be postponed.
 */
public class LastCrash implements CaptureManagerListener, LifecycleObserver, ANRWatchDog.ANRListener, ANRWatchDog.ANRInterceptor {
  final static String TAG = "LastCrash";
  
  /**
   * Sent as the SDK version header with each configuration request.
   */
  public final String VERSION = "1.1.18";
  
  /**
   * Request header names attached in getConfiguration. These three identify the project key, this
   * run's session id and the stored device id.
   */
  public static final String LASTCRASH_API_HEADER_NAME = "X-Api-Key";
  public static final String LASTCRASH_SESSION_UUID_HEADER_NAME = "X-Session-UUID";
  public static final String LASTCRASH_DEVICE_HEADER_NAME = "X-Device-UUID";
  
  /**
   * The remaining headers describe the device and the app. Screen width and height are sent in
   * density-independent units, and scale is the raw density.
   */
  public static final String LASTCRASH_SDK_VERSION_HEADER = "X-SDK-Version";
  public static final String LASTCRASH_DEVICE_LOCALE_HEADER = "X-Device-Locale";
  public static final String LASTCRASH_DEVICE_OS_HEADER = "X-Device-OS";
  public static final String LASTCRASH_DEVICE_OS_NAME_HEADER = "X-Device-OS-Name";
  public static final String LASTCRASH_DEVICE_OS_VERSION_HEADER = "X-Device-OS-Version";
  public static final String LASTCRASH_DEVICE_MODEL_HEADER = "X-Device-Model";
  public static final String LASTCRASH_DEVICE_NAME_HEADER = "X-Device-Name";
  public static final String LASTCRASH_DEVICE_WIDTH_HEADER = "X-Device-Screen-Width";
  public static final String LASTCRASH_DEVICE_HEIGHT_HEADER = "X-Device-Screen-Height";
  public static final String LASTCRASH_DEVICE_SCALE_HEADER = "X-Device-Screen-Scale";
  public static final String LASTCRASH_APP_ID_HEADER = "X-App-ID";
  public static final String LASTCRASH_APP_VERSION_HEADER = "X-App-Version";
  public static final String LASTCRASH_APP_BUILD_HEADER = "X-App-Build";
  
  /**
   * Name of the private SharedPreferences file that holds device_uuid across launches.
   */
  public static final String LASTCRASH_SHARED_KEY = "LASTCRASH";
  public static final String LASTCRASH_EVENTS_FILENAME = ".lsevents";
  
  /**
   * Not final, and the configuration thread reads it on every attempt, so a value assigned before
   * configure changes the endpoint used.
   */
  public static String LASTCRASH_CONFIGURATION_URL = "https://api.lastcrash.io/api/b";
  
  /**
   * Created lazily and guarded by the synchronized sharedInstance.
   */
  private static LastCrash _instance = null;
  
  /**
   * Assigned only inside setApiKeyAndActivity under apiKeyLock. Once it is non-null, later
   * configure calls return without doing anything.
   */
  private String apiKey = null;
  /**
   * Session id made once per instance. It names the capture cache directory, is sent as a header
   * and as ACRA custom data, and keys event uploads and writes.
   */
  private String uuid = null;
  private String device_uuid = null;
  /**
   * frames, frameInterval and anrTimeout stay 0 until processConfiguration fills them from items
   * 3, 2 and 5.
   */
  private int frames;
  private int frameInterval;
  private int anrTimeout;
  /**
   * Delay in milliseconds between ticks of eventLoop. The default holds only until a configuration
   * replaces it.
   */
  private int eventsInterval = 60000;
  private boolean enabled = false;
  private boolean videoEnabled = false; 
  private String createCrashUrl = null;
  private boolean eventsEnabled = false;
  private String createEventsUrl = null;
  private boolean accessibilityEnabled = false;
  private boolean anrEnabled = false;
  private boolean applicationInitialized = false;
  /**
   * Set only by processConfiguration after every field has parsed. It ends the retry loop in
   * getConfiguration and is one of the three conditions tryStartWatchdog checks.
   */
  private boolean configured = false;
  private CaptureManager captureManager = null;
  private Thread configurationThread = null;
  private Application application = null;
  private SSLContext sslContext = null;
  private LastCrashListener listener = null;
  /**
   * Appended by fireEvent through the event thread and by fireEventImmediate on whatever thread
   * calls it. The same list object is handed to LastCrashUpload for sending and writing.
   */
  private List<LastCrashEvent> events = Collections.synchronizedList(new ArrayList<LastCrashEvent>());
  /**
   * Single background looper. Posting work to it runs the bookkeeping for foreground, duration,
   * dropped frames and networkErrors in one order.
   */
  private Handler eventHandler = null;
  private HandlerThread eventHandlerThread = null;
  /**
   * Last reported state per feedback name, so the change listener reports a feedback type only
   * when it was not already recorded as enabled.
   */
  private Map<String, Boolean> accessibilityState = new HashMap<>();
  /**
   * reportedDroppedFrames is the running total already sent, and droppedFrames counts new drops
   * since the last tick. For example, 5 reported plus 3 new gives an event value of 8, after which
   * they become 8 and 0.
   */
  private int reportedDroppedFrames = 0;
  private int droppedFrames = 0;
  /**
   * duration adds up foreground time from finished spans. durationCursor is when the current
   * foreground span began, and it is 0 while the app is in the background.
   */
  private long duration = 0;
  private long durationCursor = 0;
  private ANRWatchDog anrWatchDog = null;
  private boolean foreground = true;
  private float videoSize = 1.0f;
  private int videoQuality = 2;
  /**
   * Once true, eventLoop stops scheduling its next tick.
   */
  private boolean terminating = false;
  /**
   * Watchdog check period in milliseconds. intercept also returns it to postpone a freeze report
   * by one more period.
   */
  private int freezeInterval = 1000;
  private boolean captureCrashesOnTerminate = false;
  private int maximumEventReportInterval = 0;
  private boolean networking = false;
  /**
   * Network errors are counted only while this is true. It starts true and changes only through
   * the connectivity callback.
   */
  private boolean networkIsReachable = true;
  
  /**
   * Process-wide totals since startup. The two last* fields are snapshots, so eventLoop and
   * generateNetworkEvents can tell whether errors or requests changed since they last ran.
   */
  private long networkRequestCount = 0;
  private long networkResponseTime = 0;
  private long networkRequestBytes = 0;
  private long networkResponseBytes = 0;
  private long networkErrors = 0;
  private long lastNetworkErrorsCount = 0;
  private long lastNetworkRequestsCount = 0;
  private ConnectivityManager connectivityManager = null;
  
  /**
   * Separate monitors for configure, watchdog start and event writing, so these three do not block
   * each other or the instance monitor.
   */
  private Object apiKeyLock;
  private Object watchDogLock;
  private Object writeEventsLock;
  
  /**
   * Per-host counters keyed by URL host. They are touched only in the synchronized logNetworkEvent
   * and generateNetworkEvents, which share the instance monitor.
   */
  private Map<String, Long> networkRequestCountByHostname;
  private Map<String, Long> networkResponseTimeByHostname;
  private Map<String, Long> networkRequestBytesByHostname;
  private Map<String, Long> networkResponseBytesByHostname;
  private Map<String, Long> networkErrorsByHostname;
  
  /**
   * Reached only through sharedInstance. It starts the event thread before anything posts to
   * eventHandler, and it registers for process lifecycle events. The cursor starts at
   * construction, so the first foreground span is measured from here.
   */
  private LastCrash() {
    uuid = UUID.randomUUID().toString().toLowerCase();
    apiKeyLock = new Object();
    watchDogLock = new Object();
    writeEventsLock = new Object();
    durationCursor = System.currentTimeMillis();
    eventHandlerThread = new HandlerThread("EventThread");
    eventHandlerThread.start();
    eventHandler = new Handler(eventHandlerThread.getLooper());
    networkRequestCountByHostname = new HashMap<>();
    networkResponseTimeByHostname = new HashMap<>();
    networkRequestBytesByHostname = new HashMap<>();
    networkResponseBytesByHostname = new HashMap<>();
    networkErrorsByHostname = new HashMap<>();
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
  }
  
  /**
   * Static synchronization makes concurrent first calls build a single instance.
   */
  synchronized static LastCrash sharedInstance() {
    if (_instance == null) {
      _instance = new LastCrash();
    }
    return _instance;
  }

  /**
   * Configure LastCrash with your API key (you should read this from an environment variable or a
   * build configuration variable, and ensure it never makes it into the repository). You can find
   * your API key when you create (or in the settings) of your project.
   *
   * @param apiKey Your API key.
   * @param activity An instance of your main activity.
   */
  public static void configure(String apiKey, Activity activity) {
    // Passes forceDebug as false, so debuggable builds are skipped.
    LastCrash.configure(apiKey, activity, false);
  }

  /**
   * Configure LastCrash with your API key.
   *
   * @param apiKey Your API key.
   * @param activity An instance of your main activity.
   * @param forceDebug Enables sampling on debug build type, not recommended for production builds.
   */
  public static void configure(String apiKey, Activity activity, boolean forceDebug) {
    if (apiKey == null) {
      Log.e("LASTCRASH", "API key is null");
      return;
    }
    if (apiKey.isEmpty()) {
      Log.e("LASTCRASH", "API key is blank");
      return;
    }
    if (activity == null) {
      Log.e("LASTCRASH", "Activity cannot be null");
      return;
    }
    
    // Runs before the singleton is touched, so on a debuggable build without forceDebug this call
    // leaves no trace.
    ApplicationInfo info = activity.getApplicationInfo();
    // Check if we're running in debug mode
    boolean debugMode = (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE));
    if (!forceDebug && debugMode) {
      return;
    }
    
    LastCrash.sharedInstance().setApiKeyAndActivity(apiKey, activity);
  }
  
  /**
   * Attach a listener for the SDK, LastCrash reports crashes before starting sessions. If you do not
   * implement it, the SDK will default to sending the crashes immediately.
   *
   * @param listener An instance of LastCrashListener, methods will be called on the main thread.
   */
  public static void setListener(LastCrashListener listener) {
    // Can be set at any time. setup reads it only when pending crashes exist, and then again
    // inside the main-thread post.
    LastCrash.sharedInstance().listener = listener;
  }
  
  /**
   * Temporarily pause video recording.
   */
  public static void pause() {
    LastCrash.sharedInstance().pauseVideo();
  }
  
  /**
   * Resume video recording.
   */
  public static void unpause() {
    LastCrash.sharedInstance().unpauseVideo();
  }
  
  /**
   * Manually initiate a crash report upload. If you have not set a
   * LastCrashListener this method is called automatically. You can
   * set LastCrashListenere and upload reports later in your application.
   */
  public static void send() {
    // application is set only by a successful configure, so before that this does nothing.
    if (LastCrash.sharedInstance().application != null) {
      LastCrashUpload.uploadCrashes(LastCrash.sharedInstance().application.getApplicationContext());
    }
  }
  
  /**
   * Clear crash reports without sending them, use if you store a backup of crashes yourself.
   */
  public static void clear() {
    if (LastCrash.sharedInstance().application != null) {
      LastCrashUpload.deleteCrashes(LastCrash.sharedInstance().application.getApplicationContext());
    }
  }

  /**
   * Store a custom event.
   *
   * @param name Name of the event.
   * @param value Value of the event (optional).
   */
  public static void event(String name, String value) {
    if (name == null) return;
    if (name.isEmpty()) return;
    // The x_ prefix keeps app events apart from SDK event names. fireEvent still drops the event
    // when events are disabled in the configuration.
    name = "x_" + name;
    LastCrash.sharedInstance().fireEvent(name, value);
  }

  /**
   * Store a custom event.
   *
   * @param name Name of the event.
   */
  public static void event(String name) {
    if (name == null) return;
    if (name.isEmpty()) return;
    // Goes through the two-argument form, so the prefix is added once and the value is null.
    LastCrash.event(name, null);
  }
  
  /**
   * Call this when your application is fully initialized, this will trigger the ANR watchdog to
   * start monitoring ANRs and other freezes.
   */
  public static void applicationInitialized() {
    // The flag is changed on the main thread, the same thread setup runs on, so both paths into
    // tryStartWatchdog come from one thread.
    LastCrash.sharedInstance().setApplicationInitialized();
  }

  /**
   * Call this in your onDestroy in your Application instance.
   * This sets ACRA's enabled state from the configuration and stores an app_terminate event.
   */
  public static void applicationForceTermination() {
    // Runs on the caller's thread, not the event thread, so the final events are written before
    // the call returns.
    LastCrash.sharedInstance().forceTermination();
  }

  /**
   * Call this each time a network event occurs.
   *
   * @param request The OkHttp Request.
   * @param response The OkHttp Response.
   * @param responseTime The response time in milliseconds.
   * @param e The OkHttp Exception.
   */
  public static void networkEvent(Request request, Response response, long responseTime, IOException e) {
    // Goes through the synchronized instance method, so calls from several OkHttp threads update
    // the counters one at a time.
    LastCrash.sharedInstance().logNetworkEvent(request, response, responseTime, e);
  }
  
  private void setApiKeyAndActivity(String apiKey, Activity activity) {
    if (apiKey == null) {
      Log.e("LASTCRASH", "API key is null");
      return;
    }
    if (apiKey.isEmpty()) {
      Log.e("LASTCRASH", "API key is blank");
      return;
    }
    if (activity == null) {
      Log.e("LASTCRASH", "Activity cannot be null");
      return;
    }

    // The first valid call wins. Everything below, including ACRA init and starting the
    // configuration thread, happens at most once per process.
    synchronized (apiKeyLock) {
      if (this.apiKey != null) return;
      this.apiKey = apiKey;
      this.application = activity.getApplication();

      // A stored id is reused. An empty one is replaced with a new random id and saved with
      // commit, which writes synchronously, so the id survives even if the app crashes right
      // after.
      SharedPreferences preferences = application.getSharedPreferences(LASTCRASH_SHARED_KEY, Context.MODE_PRIVATE);
      device_uuid = preferences.getString("device_uuid", "");
      if (device_uuid.isEmpty()) {
        device_uuid = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("device_uuid", device_uuid);
        editor.commit();
      }
      
      // ACRA is set to produce JSON reports. Sending in dev mode is allowed, so builds configured
      // with forceDebug still report.
      CoreConfigurationBuilder builder = new CoreConfigurationBuilder()
          .withBuildConfigClass(BuildConfig.class)
          .withReportFormat(StringFormat.JSON);
      ACRA.DEV_LOGGING = false;
      builder.setSendReportsInDevMode(true);
      ACRA.init(application, builder);
      
      // Both ids go into every crash report, which lets a crash be matched to its session and
      // device.
      ACRA.getErrorReporter().putCustomData("session_uuid", uuid);
      ACRA.getErrorReporter().putCustomData("device_uuid", device_uuid);

      // Only starts a thread, so the lock is held briefly. The activity is kept by that thread and
      // later passed to setup.
      getConfiguration(activity);
    } // synchronized
  }
  
  private void getConfiguration(Activity activity) {
    PackageInfo packageInfo = null;
    try {
      // If the package lookup fails, packageInfo stays null and the three app headers are left
      // out.
      packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {}
    
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // Pixels are divided by density and truncated. For example, 1080x2400 at density 2.625 gives a
    // width of 411 and a height of 914.
    final Integer height = (int)(metrics.heightPixels/metrics.density);
    final Integer width = (int)(metrics.widthPixels/metrics.density);
    final Float scale = metrics.density;

    // Copied to a final local so the anonymous Runnable can capture it.
    final PackageInfo finalPackageInfo = packageInfo;
    
    configurationThread = new Thread(new Runnable() {
      
      public void run() {
        
        // Each attempt opens a new connection. The loop ends only when processConfiguration has
        // set configured.
        do {
          HttpURLConnection connection = null;
          try {
            connection = (HttpURLConnection)(new URL(LASTCRASH_CONFIGURATION_URL).openConnection());
            // Only HTTPS connections are touched, and only when sslContext is set. Its socket
            // factory is then wrapped in Tls12SocketFactory.
            if (sslContext != null && (connection instanceof HttpsURLConnection)) {
              SSLSocketFactory sf = new Tls12SocketFactory(sslContext.getSocketFactory());
              ((HttpsURLConnection)connection).setSSLSocketFactory(sf);
            }
            connection.setRequestProperty(LASTCRASH_API_HEADER_NAME, apiKey);
            connection.setRequestProperty(LASTCRASH_SESSION_UUID_HEADER_NAME, uuid);
            connection.setRequestProperty(LASTCRASH_SDK_VERSION_HEADER, VERSION);
            connection.setRequestProperty(LASTCRASH_DEVICE_LOCALE_HEADER, Locale.getDefault().toString());
            connection.setRequestProperty(LASTCRASH_DEVICE_HEADER_NAME, device_uuid);
            if (finalPackageInfo != null) {
              connection.setRequestProperty(LASTCRASH_APP_ID_HEADER, finalPackageInfo.packageName);
              connection.setRequestProperty(LASTCRASH_APP_VERSION_HEADER, finalPackageInfo.versionName);
              // versionCode is turned into a string by concatenating it with an empty string.
              connection.setRequestProperty(LASTCRASH_APP_BUILD_HEADER, finalPackageInfo.versionCode + "");
            }
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer != null && !manufacturer.isEmpty()) connection.setRequestProperty(LASTCRASH_DEVICE_NAME_HEADER, manufacturer);
            String model = Build.MODEL;
            if (model != null && !model.isEmpty()) connection.setRequestProperty(LASTCRASH_DEVICE_MODEL_HEADER, model);
            connection.setRequestProperty(LASTCRASH_DEVICE_OS_HEADER, "Android " + Build.VERSION.RELEASE);
            connection.setRequestProperty(LASTCRASH_DEVICE_OS_NAME_HEADER, "Android");
            connection.setRequestProperty(LASTCRASH_DEVICE_OS_VERSION_HEADER, Build.VERSION.RELEASE);
            connection.setRequestProperty(LASTCRASH_DEVICE_WIDTH_HEADER, width.toString());
            connection.setRequestProperty(LASTCRASH_DEVICE_HEIGHT_HEADER, height.toString());
            connection.setRequestProperty(LASTCRASH_DEVICE_SCALE_HEADER, scale.toString());
            // Only the connect timeout is set, at 30 seconds.
            connection.setConnectTimeout(30000);
            connection.connect();
            // Any status other than 200 is logged and leads to another attempt after the sleep.
            if (connection.getResponseCode() == 200) {
              InputStream inputStream = new BufferedInputStream(connection.getInputStream());
              String configuration = readStream(inputStream);
              inputStream.close();
              // A 200 response with fewer than 17 fields leaves configured false, so the request
              // is repeated.
              processConfiguration(configuration, activity);
            } else {
              Log.e(TAG, "Couldn't read LastCrash configuration.");
            }
          } catch (Throwable ex) {
            Log.e(TAG, "Couldn't read LastCrash configuration: " + ex.getMessage());
          } finally {
            if (connection != null) connection.disconnect();
          }
          
          // Waits 60 seconds between attempts. An interrupt is rethrown as a RuntimeException,
          // which ends the thread with no further retries.
          if (!configured) {
            try {
              Thread.sleep(60000);
            } catch (InterruptedException e) {
              throw new RuntimeException(e);
            }
          }
        } while (!configured);
      }
    });
    configurationThread.start();
  }
  
  /**
   * Parses the NUL-separated configuration into fields, marks the SDK configured and runs setup on
   * the main thread.
   */
  private void processConfiguration(String configuration, Activity activity) {
    
    // Documentation of configuration, all items separated by \0 (octal 000 char or 0x00 in hex)
    // item[0] - enabled - 1 for true, 0 for false
    // item[1] - createCrashUrl
    // item[2] - frameInterval
    // item[3] - frames
    // item[4] - videoEnabled - 1 for true, 0 for false
    // item[5] - anrTimeout
    // item[6] - eventsEnabled - 1 for true, 0 for false
    // item[7] - createEventsUrl
    // item[8] - eventsInterval (defaults to 60000)
    // item[9] - accessibilityEnabled
    // item[10] - anrEnabled
    // item[11] - videoSize (defaults to 1)
    // item[12] - videoQuality (defaults to 2)
    // item[13] - maximumEventReportInterval (defaults to 0)
    // item[14] - freezeInterval (default 1000)
    // item[15] - captureCrashesOnTerminate
    // item[16] - networking
    
    String[] items = configuration.split(String.valueOf((char)0));
    // String.split drops trailing empty strings, so a configuration whose last fields are empty
    // comes back shorter than 17 and is ignored. Extra fields beyond 16 are ignored.
    if (items.length >= 17) {
      // Only "1" means true, compared case-insensitively. Any other text is false.
      enabled = items[0].equalsIgnoreCase("1");
      createCrashUrl = items[1];
      // A non-numeric field throws here. Fields parsed earlier keep their new values, but
      // configured stays false and the loop retries.
      frameInterval = Integer.valueOf(items[2]);
      frames = Integer.valueOf(items[3]);
      videoEnabled = items[4].equalsIgnoreCase("1");
      anrTimeout = Integer.valueOf(items[5]);
      eventsEnabled = items[6].equalsIgnoreCase("1");
      createEventsUrl = items[7];
      eventsInterval = Integer.valueOf(items[8]);
      accessibilityEnabled = items[9].equalsIgnoreCase("1");
      anrEnabled = items[10].equalsIgnoreCase("1");
      videoSize = Float.valueOf(items[11]);
      videoQuality = Integer.valueOf(items[12]);
      maximumEventReportInterval = Integer.valueOf(items[13]);
      freezeInterval = Integer.valueOf(items[14]);
      captureCrashesOnTerminate = items[15].equalsIgnoreCase("1");
      networking = items[16].equalsIgnoreCase("1");
      // Set only after every field has parsed, which is what ends the retry loop.
      configured = true;
      
      // setup runs on the main looper with the activity given to configure. It creates the capture
      // manager, registers callbacks and starts the service.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public void run() {
          setup(activity);
        }
      });
    }
  }
  
  private void setup(Activity activity) {
    // Pending crashes are handled before the enabled check, so they are uploaded or announced even
    // when the configuration disables the SDK.
    if (LastCrashUpload.hasCrashes(activity.getApplicationContext())) {
      if (listener != null) {
        // The listener is checked again inside the post because it may be cleared before the
        // runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          public void run() {
            if (listener != null) {
              listener.lastCrashDidCrash();
            }
          }
        });
      } else {
        // With no listener, pending reports go out at once.
        LastCrashUpload.uploadCrashes(activity.getApplicationContext());
      }
    }
    
    if (!enabled) return;

    // Network monitoring needs both permissions. Without them, no network_type or network_status
    // events are made and networkIsReachable stays true.
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CHANGE_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
      
      // Asks for an internet-capable network on any of WiFi, cellular, Ethernet or VPN.
      NetworkRequest request = new NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        .build();
      
      ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          super.onAvailable(network);
          handleNetworkChange(network);
        }

        @Override
        public void onLost(Network network) {
          super.onLost(network);
          handleNetworkChange(network);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
          super.onCapabilitiesChanged(network, capabilities);
        }

        // Called when no matching network can be found. It marks the network unreachable, so
        // network errors stop being counted.
        @Override
        public void onUnavailable() {
          Log.v(TAG, "Internet unavailable.");
          fireEvent("network_status", "0");
          networkIsReachable = false;
        }
      };
      
      // The callback is registered only on API 23 and above. Below that, connectivityManager stays
      // null and handleNetworkChange returns at once.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        connectivityManager = activity.getSystemService(ConnectivityManager.class);
        connectivityManager.requestNetwork(request, callback);
      }
    }

    if (networking) Log.v(TAG, "Network tracking enabled.");

    if (videoEnabled) {
      // Capture files go in a cache subdirectory named after the session id, so each run has its
      // own directory.
      File cacheDirectory = new File(activity.getCacheDir(), uuid);
      captureManager = new CaptureManager(activity, cacheDirectory, uuid, frameInterval, frames, anrTimeout, videoEnabled,
          videoSize, videoQuality, this);
    }

    // Starts the watchdog here only if applicationInitialized was already called. Otherwise that
    // later call starts it.
    tryStartWatchdog();

    // From API 26 an app in the background may not start a service.
    try {
      // Background start limits raise an IllegalStateException. It is logged, and setup carries on
      // without the service.
      activity.getApplication().startService(new Intent(
          activity.getApplication().getApplicationContext(),
          ForceTerminationService.class));
    } catch (IllegalStateException e) {
      Log.e(TAG, "Couldn't start the termination service: " + e.getMessage());
    }

    // The active configuration is attached to crash reports. anrEnabled appears under the key
    // slowSessionsEnabled.
    ACRA.getErrorReporter().putCustomData("frames", "" + this.getFrames());
    ACRA.getErrorReporter().putCustomData("frameInterval", "" + this.getFrameInterval());
    ACRA.getErrorReporter().putCustomData("anrTimeout", "" + this.getAnrTimeout());
    ACRA.getErrorReporter().putCustomData("eventsInterval", "" + this.getEventsInterval());
    ACRA.getErrorReporter().putCustomData("videoEnabled", this.getVideoEnabled().toString());
    ACRA.getErrorReporter().putCustomData("eventsEnabled", this.getEventsEnabled().toString());
    ACRA.getErrorReporter().putCustomData("accessibilityEnabled", this.getAccessibilityEnabled().toString());
    ACRA.getErrorReporter().putCustomData("slowSessionsEnabled", this.getAnrEnabled().toString());
    Log.v(TAG, "LastCrash started.");
    
    // The event pipeline starts only when events are enabled. fireEvent checks the same flag and
    // drops events otherwise.
    if (eventsEnabled) {
      PackageInfo packageInfo = null;
      try {
        packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      } catch (PackageManager.NameNotFoundException e) {}
      final PackageInfo finalPackageInfo = packageInfo;
      
      // On the event thread: record app_open and the accessibility state, send with the network
      // flag set to true, then start the periodic loop.
      eventHandler.post(new Runnable() {
        public void run() {
          initialEvents(finalPackageInfo);
          accessibilityEvents();
          
          LastCrashUpload.sendEvents(application.getApplicationContext(), uuid, events, true,
              maximumEventReportInterval);

          eventLoop();
        }
      });
    }
  }
  
  /**
   * Reads the network's current capabilities to work out its type and whether it has validated
   * internet, then records both as events. It is called for both gained and lost networks.
   */
  private void handleNetworkChange(Network network) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (connectivityManager == null) return;
      NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
      if (networkCapabilities != null) {
        boolean hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // A network counts as reachable only if it is validated and uses one of the four requested
        // transports.
        boolean isValidatedOnTransport = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
            (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        // Precedence is VPN, then WiFi, then cellular, then Ethernet. For example, a VPN over WiFi
        // reports 3, and a network with none of these transports reports 0.
        int networkType = 0; // wifi or unknown
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
          networkType = 3; // vpn
        } else {
          if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            networkType = 0; // wifi
          } else {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
              networkType = 1; // mobile
            } else {
              if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                networkType = 2; // ethernet
              }
            }
          }
        }
        // fireEvent posts to the event thread and records nothing when events are disabled. The
        // reachability flag still changes here either way.
        fireEvent("network_type", "" + networkType);
        if (hasInternet && isValidatedOnTransport) {
          networkIsReachable = true;
          Log.v(TAG, "Connected to internet.");
          fireEvent("network_status", "1");
        } else {
          networkIsReachable = false;
          Log.v(TAG, "Disconnected from internet.");
          fireEvent("network_status", "0");
        }
      } else {
        networkIsReachable = false;
        Log.v(TAG, "Disconnected from internet.");
        fireEvent("network_status", "0");
      }
    }
  }
  
  /**
   * Already running on the event thread, so app_open is appended directly. packageInfo is not
   * read.
   */
  private void initialEvents(PackageInfo packageInfo) {
    fireEventImmediate("app_open", null);
  }
  
  /**
   * Each tick schedules the next one with postDelayed instead of calling itself directly, so the
   * stack does not grow. Ticks stop once terminating is set.
   */
  private void eventLoop() {
    if (terminating) return;
    eventHandler.postDelayed(new Runnable() {
      public void run() {
        if (foreground) {
          // active carries the total foreground time, including the span still running.
          fireEventImmediateWithDuration("active");
        }

        // The dropped_frames value is cumulative across ticks, not just the drops since the last
        // tick.
        if (droppedFrames > 0) {
          int dropCount = droppedFrames + reportedDroppedFrames;
          fireEventImmediate("dropped_frames", "" + dropCount);
          droppedFrames = 0;
          reportedDroppedFrames = dropCount;
        }
        
        // The network flag passed to sendEvents is true only on ticks where the error count
        // changed since the previous tick.
        boolean networkEvents = false;
        if (networkErrors != lastNetworkErrorsCount) {
          networkEvents = true;
          lastNetworkErrorsCount = networkErrors;
        }
        
        LastCrashUpload.sendEvents(application.getApplicationContext(), uuid, events, 
            networkEvents, maximumEventReportInterval);

        eventLoop();
      }
    }, eventsInterval);
  }
  
  /**
   * Lines are joined with their terminators removed, so newlines in the body do not reach the
   * caller. NUL separators are kept. The caller closes the stream.
   */
  static String readStream(InputStream inputStream) throws Exception {
    BufferedReader reader = new BufferedReader(
        new InputStreamReader(inputStream, "UTF-8"));
    StringBuilder result = new StringBuilder();
    String line;
    while ((line = reader.readLine()) != null) {
      result.append(line);
    }
    return result.toString();
  }
  
  /**
   * Posts to the main thread and returns at once.
   */
  public void setApplicationInitialized() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        setApplicationInitializedAndStartWatchdog();
      }
    });
  }
  
  private void setApplicationInitializedAndStartWatchdog() {
    // Repeated calls do nothing. app_initialized goes straight into the list on the main thread,
    // even when events are disabled.
    if (applicationInitialized) return;
    applicationInitialized = true;
    fireEventImmediate("app_initialized", null);
    tryStartWatchdog();
  }
  
  /**
   * The watchdog needs all three of configured, anrEnabled and applicationInitialized. Both setup
   * and the initialization path call this, so whichever runs second starts it. The lock and the
   * null check allow only one watchdog.
   */
  private void tryStartWatchdog() {
    synchronized (watchDogLock) {
      if (configured && anrEnabled && applicationInitialized) {
        if (anrWatchDog == null) {
          // freezeInterval is the watchdog's check period. intercept decides each time whether a
          // detected freeze is postponed.
          anrWatchDog = new ANRWatchDog(freezeInterval);
          anrWatchDog.setANRInterceptor(this);
          anrWatchDog.setANRListener(this);
          anrWatchDog.setIgnoreDebugger(true);
          anrWatchDog.start();
          // Records anr when the watchdog starts.
          fireEvent("anr");
          Log.d(TAG, "Starting ANR watchdog");
        }
      }
    }
  }

  /**
   * Appends the session id as the last path segment.
   */
  String getCreateCrashUrl() {
    return this.createCrashUrl + "/" + uuid;
  }
  
  String getApiKey() {
    return this.apiKey;
  }
  
  /**
   * These getters box their values so setup can turn them into ACRA custom data strings.
   */
  Integer getFrames() {
    return this.frames;
  }
  
  Integer getFrameInterval() {
    return this.frameInterval;
  }
  
  Integer getAnrTimeout() {
    return this.anrTimeout;
  }
  
  Integer getEventsInterval() {
    return this.eventsInterval;
  }
  
  Boolean getVideoEnabled() {
    return this.videoEnabled;
  }
  
  Boolean getEventsEnabled() {
    return this.eventsEnabled;
  }
  
  Boolean getAccessibilityEnabled() {
    return this.accessibilityEnabled;
  }
  
  Boolean getAnrEnabled() {
    return this.anrEnabled;
  }
  
  CaptureManager getCaptureManager() {
    return this.captureManager;
  }
  
  String getCreateEventsUrl() {
    return this.createEventsUrl;
  }
  
  String getDeviceUUID() {
    return this.device_uuid;
  }
  
  String getUuid() {
    return this.uuid;
  }
  
  private void pauseVideo() {
    if (captureManager != null) {
      captureManager.pause();
    }
  }

  private void unpauseVideo() {
    if (captureManager != null) {
      captureManager.unpause();
    }
  }
  
  /**
   * Shorthand with a null value.
   */
  private void fireEvent(String name) {
    fireEvent(name, null);
  }
  
  /**
   * The timestamp is taken on the calling thread. The append is posted to the event thread, so
   * events enter the list in posting order and only when events are enabled.
   */
  private void fireEvent(String name, String value) {
    if (!eventsEnabled) return;
    if (name == null) return;
    if (name.isEmpty()) return;
    
    final LastCrashEvent event = new LastCrashEvent();
    event.name = name;
    event.value = value;
    event.time = System.currentTimeMillis();

    eventHandler.post(new Runnable() {
      public void run() {
        events.add(event);
      }
    });
  }

  /**
   * Appends on the current thread with no eventsEnabled check. It is used from the event thread,
   * from app initialization and from forceTermination.
   */
  private void fireEventImmediate(String name, String value) {
    final LastCrashEvent event = new LastCrashEvent();
    event.name = name;
    event.value = value;
    event.time = System.currentTimeMillis();
    events.add(event);
  }
  
  /**
   * Total foreground time is duration plus the running span. For example, 30000 stored plus a span
   * started 12000 ms ago gives 42000. With durationCursor at 0, only duration counts.
   */
  private void fireEventImmediateWithDuration(String name) {
    long cursorDuration = 0;
    if (durationCursor > 0) {
      cursorDuration = System.currentTimeMillis() - durationCursor;
    }
    long totalDuration = duration + cursorDuration;
    final LastCrashEvent event = new LastCrashEvent();
    event.name = name;
    event.value = totalDuration + "";
    event.time = System.currentTimeMillis();
    events.add(event);
  }
  
  /**
   * The event name is lowercased: FEEDBACK_HAPTIC becomes accessibility_feedback_haptic. The map
   * keeps the uppercase key.
   */
  private void accessibilityEventEnabled(String name) {
    fireEvent("accessibility_" + name.toLowerCase(), "1");
    accessibilityState.put(name, true);
  }
  
  private void accessibilityEventDisabled(String name) {
    fireEvent("accessibility_" + name.toLowerCase(), "0");
    accessibilityState.put(name, false);
  }
  
  /**
   * Records which feedback types the enabled accessibility services provide. On API 33 and above
   * it also listens for later changes.
   */
  private void accessibilityEvents() {
    if (!accessibilityEnabled) return;

    AccessibilityManager accessibilityManager =
      (AccessibilityManager) application.getSystemService(Context.ACCESSIBILITY_SERVICE);
    List<AccessibilityServiceInfo> enabledServices =
      accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
    // Runs once per enabled service, so two services with the same feedback bit produce two events
    // at startup.
    for (AccessibilityServiceInfo info : enabledServices) {
      if ((info.feedbackType & AccessibilityServiceInfo.FEEDBACK_GENERIC) == AccessibilityServiceInfo.FEEDBACK_GENERIC) {
        accessibilityEventEnabled("FEEDBACK_GENERIC");
      }

      if ((info.feedbackType & AccessibilityServiceInfo.FEEDBACK_BRAILLE) == AccessibilityServiceInfo.FEEDBACK_BRAILLE) {
        accessibilityEventEnabled("FEEDBACK_BRAILLE");
      }
      
      if ((info.feedbackType & AccessibilityServiceInfo.FEEDBACK_HAPTIC) == AccessibilityServiceInfo.FEEDBACK_HAPTIC) {
        accessibilityEventEnabled("FEEDBACK_HAPTIC");
      }
      
      if ((info.feedbackType & AccessibilityServiceInfo.FEEDBACK_AUDIBLE) == AccessibilityServiceInfo.FEEDBACK_AUDIBLE) {
        accessibilityEventEnabled("FEEDBACK_AUDIBLE");
      }
      
      if ((info.feedbackType & AccessibilityServiceInfo.FEEDBACK_VISUAL) == AccessibilityServiceInfo.FEEDBACK_VISUAL) {
        accessibilityEventEnabled("FEEDBACK_VISUAL");
      }
      
      if ((info.feedbackType & AccessibilityServiceInfo.FEEDBACK_SPOKEN) == AccessibilityServiceInfo.FEEDBACK_SPOKEN) {
        accessibilityEventEnabled("FEEDBACK_SPOKEN");
      }
    }

    // The listener exists only from API 33. It reports a feedback type only when it is not already
    // recorded as enabled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      accessibilityManager.addAccessibilityServicesStateChangeListener(new AccessibilityManager.AccessibilityServicesStateChangeListener() {
        public void onAccessibilityServicesStateChanged(AccessibilityManager accessibilityManager) {
          List<AccessibilityServiceInfo> enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(
                  AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
          for (AccessibilityServiceInfo info : enabledServices) {
            if ((info.feedbackType & AccessibilityServiceInfo.FEEDBACK_GENERIC) == AccessibilityServiceInfo.FEEDBACK_GENERIC) {
              if (accessibilityState.get("FEEDBACK_GENERIC") == null || accessibilityState.get("FEEDBACK_GENERIC") == false) {
                accessibilityEventEnabled("FEEDBACK_GENERIC");
              }
            }
      
            if ((info.feedbackType & AccessibilityServiceInfo.FEEDBACK_BRAILLE) == AccessibilityServiceInfo.FEEDBACK_BRAILLE) {
              if (accessibilityState.get("FEEDBACK_BRAILLE") == null || accessibilityState.get("FEEDBACK_BRAILLE") == false) {
                accessibilityEventEnabled("FEEDBACK_BRAILLE");
              }
            }
            
            if ((info.feedbackType & AccessibilityServiceInfo.FEEDBACK_HAPTIC) == AccessibilityServiceInfo.FEEDBACK_HAPTIC) {
              if (accessibilityState.get("FEEDBACK_HAPTIC") == null || accessibilityState.get("FEEDBACK_HAPTIC") == false) {
                accessibilityEventEnabled("FEEDBACK_HAPTIC");
              }
            }
            
            if ((info.feedbackType & AccessibilityServiceInfo.FEEDBACK_AUDIBLE) == AccessibilityServiceInfo.FEEDBACK_AUDIBLE) {
              if (accessibilityState.get("FEEDBACK_AUDIBLE") == null || accessibilityState.get("FEEDBACK_AUDIBLE") == false) {
                accessibilityEventEnabled("FEEDBACK_AUDIBLE");
              }
            }
            
            if ((info.feedbackType & AccessibilityServiceInfo.FEEDBACK_VISUAL) == AccessibilityServiceInfo.FEEDBACK_VISUAL) {
              if (accessibilityState.get("FEEDBACK_VISUAL") == null || accessibilityState.get("FEEDBACK_VISUAL") == false) {
                accessibilityEventEnabled("FEEDBACK_VISUAL");
              }
            }
            
            if ((info.feedbackType & AccessibilityServiceInfo.FEEDBACK_SPOKEN) == AccessibilityServiceInfo.FEEDBACK_SPOKEN) {
              if (accessibilityState.get("FEEDBACK_SPOKEN") == null || accessibilityState.get("FEEDBACK_SPOKEN") == false) {
                accessibilityEventEnabled("FEEDBACK_SPOKEN");
              }
            }
          }
        }
      });
    }
  }
  
  /**
   * Skipped when there are no events or before configure. The lock serializes writes from the
   * event thread and forceTermination, and the list's own lock keeps events added meanwhile from
   * being cleared unwritten.
   */
  private void writeEvents() {
    if (events.isEmpty()) return;
    if (application == null) return;
    synchronized (writeEventsLock) {
      synchronized (events) {
        LastCrashUpload.writeEvents(uuid, events, application);
      }
    }
  }
  
  /**
   * ON_STOP of the process lifecycle. The work runs on the event thread, so it is ordered with the
   * other foreground and duration updates.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  public void onAppBackgrounded() {
    eventHandler.post(new Runnable() {
      public void run() {
        foreground = false;
          
        // Closes the current foreground span. For example, a cursor at 10000 with now at 25000
        // adds 15000.
        long sess = System.currentTimeMillis() - durationCursor;
        duration += sess;
        durationCursor = 0;
        
        // Network stats are made before app_inactive and writeEvents, so the same write saves
        // them.
        generateNetworkEvents();
        
        fireEventImmediateWithDuration("app_inactive");
          
        writeEvents();
      }
    });
  }
  
  /**
   * Starts a new foreground span. app_active reports the total so far, which at this point is just
   * the stored duration.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onAppForegrounded() {
    eventHandler.post(new Runnable() {
      public void run() {
        foreground = true;
        durationCursor = System.currentTimeMillis();
  
        fireEventImmediateWithDuration("app_active");
      }
    });
  }
  
  /**
   * Before configure, application is null, so only the foreground state and cursor are reset.
   * After configure, events are sent with the network flag set to false.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
  public void onAppCreate() {
    eventHandler.post(new Runnable() {
      public void run() {
        foreground = true;
        durationCursor = System.currentTimeMillis();
        if (application != null) {
          LastCrashUpload.sendEvents(application.getApplicationContext(), uuid,
                  events, false, maximumEventReportInterval);
        }
      }
    });
  }

  /**
   * Runs synchronously on the caller's thread. It stops eventLoop from scheduling more ticks, then
   * saves network stats and app_terminate to disk.
   */
  void forceTermination() {
    terminating = true;
    foreground = false;
    // When captureCrashesOnTerminate is false, ACRA stops reporting crashes from this point on.
    ACRA.getErrorReporter().setEnabled(captureCrashesOnTerminate);
    generateNetworkEvents();
    fireEventImmediateWithDuration("app_terminate");
    writeEvents();
  }
  
  /**
   * Capture manager callbacks become events, which are dropped when events are disabled.
   */
  @Override
  public void captureManagerPause() {
    fireEvent("pause");
  }

  @Override
  public void captureManagerUnpause() {
    fireEvent("unpause");
  }

  @Override
  public void captureManagerApplicationLowMemory() {
    fireEvent("app_low_memory");
  }
  
  /**
   * The timestamp is taken on the caller's thread. The count is updated on the event thread, and
   * ACRA holds the running total that includes frames already reported.
   */
  public void dropFrame() {
    final long now = System.currentTimeMillis();
    eventHandler.post(new Runnable() {
      public void run() {
        droppedFrames++;
        int realDroppedFrames = droppedFrames + reportedDroppedFrames;
        ACRA.getErrorReporter().putCustomData("droppedFrames", "" + realDroppedFrames);
        ACRA.getErrorReporter().putCustomData("lastDroppedFrame", "" + now);
      }
    });
  }

  /**
   * Sends the freeze as a non-fatal ACRA report marked anr. The false argument keeps ACRA from
   * ending the app.
   */
  @Override
  public void onAppNotResponding(ANRError anrError) {
    Log.e("ANR-LastCrash", "Detected Application Not Responding!");
    
    ACRA.getErrorReporter().putCustomData("anr", "true");
    ACRA.getErrorReporter().handleException(anrError, false);
    Log.i("ANR-LastCrash", "Error was successfully serialized");
  }
  
  /**
   * Returns how much longer to wait before reporting a freeze. For example, with anrTimeout 5000,
   * a freezeInterval of 1000 and duration 1000, the delay is 4000, so a dropped frame is counted
   * and 1000 is returned. At duration 4500 it returns 500, with no drop counted. In the background
   * it always postpones by freezeInterval.
   */
  @Override
  public long intercept(long duration) {
    if (!foreground) {
      return freezeInterval;
    }
    long delay = anrTimeout - duration;
    if (delay < freezeInterval) {
      return delay;
    }
    dropFrame();
    return freezeInterval;
  }
  
  /**
   * Adds one request's numbers to the global and per-host totals, and records a network_error
   * event for failures. It returns early when network tracking is off.
   */
  synchronized void logNetworkEvent(Request request, Response response, long responseTime, IOException e) {
    if (!networking) return;
    String hostname = request.url().host();
    Long host_requests = networkRequestCountByHostname.get(hostname);
    if (host_requests == null) host_requests = 0L;
    Long host_response_time = networkResponseTimeByHostname.get(hostname);
    if (host_response_time == null) host_response_time = 0L;
    Long host_request_bytes = networkRequestBytesByHostname.get(hostname);
    if (host_request_bytes == null) host_request_bytes = 0L;
    Long host_response_bytes = networkResponseBytesByHostname.get(hostname);
    if (host_response_bytes == null) host_response_bytes = 0L;
    Long host_errors = networkErrorsByHostname.get(hostname);
    if (host_errors == null) host_errors = 0L;

    networkRequestCount++;
    host_requests++;

    try {
      long response_bytes = response.body().contentLength();
      // With no Content-Length, contentLength is negative and counts as 0: the body is the app's
      // to read. A null response throws inside this try, and no bytes are counted.
      if (response_bytes < 0) response_bytes = 0; // if Content-Length header isn't present
      networkResponseBytes += response_bytes;
      host_response_bytes += response_bytes;
    } catch (Exception eb) {
    }
    try {
      // A request with no body, such as a GET, throws here. The exception is caught and the
      // request counts as 0 bytes.
      long request_bytes = request.body().contentLength();
      if (request_bytes < 0) request_bytes = 0;
      networkRequestBytes += request_bytes;
      host_request_bytes += request_bytes;
    } catch (Exception eb) {
    }
    networkResponseTime += responseTime;
    host_response_time += responseTime;
    // A failure is an exception or a status of 500 and up, 405 or 409, counted only while the
    // network is reachable. For example, a 404 is not counted.
    if (networkIsReachable && (e != null || (response != null && (response.code() >= 500 || response.code() == 405 || response.code() == 409)))) {
      int responseCode = (response != null) ? response.code() : 0;
      String exceptionClass = (e != null) ? e.getClass().getName() : "0";
      fireEvent("network_error", exceptionClass + "," + responseCode + "," + responseTime + "," + request.url().toString());
      
      // The global error count changes on the event thread, where eventLoop compares it. The
      // per-host count is updated here, under the instance lock.
      eventHandler.post(new Runnable() {
        public void run() {
          networkErrors++;
        }
      });
      host_errors++;
    }
    // The boxed local copies are written back, so a host seen for the first time gets entries in
    // all five maps.
    networkRequestCountByHostname.put(hostname, host_requests);
    networkResponseTimeByHostname.put(hostname, host_response_time);
    networkRequestBytesByHostname.put(hostname, host_request_bytes);
    networkResponseBytesByHostname.put(hostname, host_response_bytes);
    networkErrorsByHostname.put(hostname, host_errors);
  }
  
  /**
   * Emits nothing unless requests were logged since the last emission. The totals are cumulative
   * since startup. For example, 4 requests taking 1000 ms in total give an average of 250.
   */
  private synchronized void generateNetworkEvents() {
    if (!networking) return;
    if (networkRequestCount == lastNetworkRequestsCount) return;
    if (networkRequestCount > 0) {
      lastNetworkRequestsCount = networkRequestCount;
      long average_response_time = 0;
      if (networkRequestCount > 0 && networkResponseTime > 0) average_response_time = networkResponseTime/networkRequestCount;
      fireEventImmediate("network_stats", networkRequestCount + "," + average_response_time + "," + networkRequestBytes + "," + networkResponseBytes + "," + networkErrors);
      
      // Every host ever seen gets a line, including hosts with no new requests since the last
      // emission.
      Set<String> hostnames = networkRequestCountByHostname.keySet();
      for (String hostname: hostnames) {
        Long host_requests = networkRequestCountByHostname.get(hostname);
        if (host_requests == null) host_requests = 0L;
        Long host_response_time = networkResponseTimeByHostname.get(hostname);
        if (host_response_time == null) host_response_time = 0L;
        Long host_request_bytes = networkRequestBytesByHostname.get(hostname);
        if (host_request_bytes == null) host_request_bytes = 0L;
        Long host_response_bytes = networkResponseBytesByHostname.get(hostname);
        if (host_response_bytes == null) host_response_bytes = 0L;
        Long host_errors = networkErrorsByHostname.get(hostname);
        if (host_errors == null) host_errors = 0L;
        long average_host_response_time = 0;
        if (host_requests > 0 && host_response_time > 0) average_host_response_time = host_response_time/host_requests;
        // The value is requests, average time, request bytes, response bytes, errors and host,
        // with the host last.
        fireEventImmediate("network_stats_hostname", "" + host_requests + "," + average_host_response_time + "," + host_request_bytes + "," + host_response_bytes + "," + host_errors + "," + hostname);
      }
    }
  }
  
}
