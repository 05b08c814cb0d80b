/*
 * Runs the LastCrash SDK inside the app under Robolectric and checks what reaches the local
 * server: configuration headers, batches of CSV events, crash archives and their uploads, and
 * frame capture. Each class's setup gives the server sample episodes and LastCrash switches, then
 * clears the SDK's singleton, so the app's start configures a fresh instance. Configuration
 * completes asynchronously, so each test first waits for it. The tests then drive the SDK and
 * advance the main looper a minute at a time. Pending events and crash archives are files in the
 * activity's cache directory, and the tests read them directly.
 */
package io.lastcrash.sdk

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.HandlerThread
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.github.anrwatchdog.ANRError
import com.ixtarex.majorityreport.AppTest
import com.ixtarex.majorityreport.LASTCRASH_API_KEY
import com.ixtarex.majorityreport.data.episodes.impl.PUBLIC_FEED_URL
import com.ixtarex.majorityreport.sampleEpisodes
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Memory enough for the capture's frames, or a low-memory state. */
fun setMemory(low: Boolean) = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java))
    .setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 8_000_000_000L; totalMem = 16_000_000_000L; lowMemory = low })

/** A new LastCrash, as at a process start. */
fun newLastCrash() {
    // Writes null into the private static _instance field by reflection, so LastCrash no longer
    // reaches the old instance or its configuration.
    LastCrash::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

@RunWith(RobolectricTestRunner::class)
class LastCrashTest : AppTest({ episodes += sampleEpisodes(); newLastCrash() }) {
    // This is a getter, not a stored value, so each use sees the instance that is current after
    // newLastCrash.
    private val lastCrash get() = LastCrash.sharedInstance()
    // This is re-read on every access, so waitFor can poll it until an archive appears or
    // disappears.
    private val archives get() = compose.activity.cacheDir.listFiles()!!.filter { it.name.contains(".lastcrash.zip") }
    // Events written while the app is in the background wait in this file until they are sent, and
    // the file is then removed.
    private val pending get() = File(compose.activity.cacheDir, ".lsevents")
    // Each POST body is one batch, so joining them lets a check find events whatever batch they
    // went out in.
    private fun events() = server.events.joinToString("")

    // The SDK writes on its own HandlerThread, which is reached by reflection. Draining that
    // looper makes the write finish before the test reads the file.
    private fun eventThreadIdle() {
        val thread = LastCrash::class.java.getDeclaredField("eventHandlerThread").apply { isAccessible = true }
        shadowOf((thread.get(lastCrash) as HandlerThread).looper).idle()
    }

    /** Lets a minute pass, so the event loop sends what it holds. */
    private fun aMinuteLater() = ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)

    @Test
    fun configureKeepsTheDeviceIdAndReadsTheConfiguration() {
        // Configuration is done once the events URL from the server's reply is set, and that reply
        // points every URL back at the local server.
        waitFor { lastCrash.getCreateEventsUrl() == server.url("/lastcrash/events") }
        val request = server.requests.first { it.path == "/lastcrash/configuration" }
        val deviceId = compose.activity.getSharedPreferences("LASTCRASH", Context.MODE_PRIVATE).getString("device_uuid", null)
        assertEquals(deviceId, request.getHeader("X-Device-UUID"))
        assertEquals(LASTCRASH_API_KEY, request.getHeader("X-Api-Key"))
        assertEquals("com.ixtarex.majorityreport", request.getHeader("X-App-ID"))
        // The crash URL is the configured crashes URL with the instance's uuid added as a path
        // segment.
        assertEquals(server.url("/lastcrash/crashes") + "/" + lastCrash.getUuid(), lastCrash.getCreateCrashUrl())
    }

    @Test
    fun configureDoesNothingWithoutAKeyOrInADebuggableApp() {
        // Waiting here lets the app's own start-up configuration finish before the instance is
        // replaced.
        waitFor { lastCrash.getCreateEventsUrl() != null }
        newLastCrash()
        // A null or empty key does not set the key, and neither does a key in a debuggable app.
        // Passing true as the third argument lets a debuggable app configure.
        LastCrash.configure(null, compose.activity)
        LastCrash.configure("", compose.activity)
        compose.activity.applicationInfo.flags = compose.activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        LastCrash.configure("debug-key", compose.activity)
        assertNull(lastCrash.getApiKey())
        LastCrash.configure("debug-key", compose.activity, true)
        assertEquals("debug-key", lastCrash.getApiKey())
    }

    @Test
    fun eventsReachTheEventsUrlAsCsv() {
        // Custom events get an x_ prefix and a quoted argument, and opening the episode logs an
        // x_screen event.
        waitFor { events().contains(",app_open,") }
        LastCrash.event("played", "mr-2")
        waitForText("Tuesday Show")
        compose.onNodeWithText("Tuesday Show").performClick()
        // Each poll advances a minute so the next batch is sent, because the three events may
        // arrive in different batches.
        waitFor {
            aMinuteLater()
            events().contains(",x_played,\"mr-2\"") && events().contains(",x_screen,\"EpisodeScreen\"") &&
                events().contains(",app_initialized,")
        }
    }

    @Test
    fun goingToTheBackgroundWritesPendingEventsThatAreSentLater() {
        waitFor { events().contains(",app_open,") }
        // ProcessLifecycleOwner's startup provider does not run under Robolectric: its calls are made here.
        lastCrash.onAppBackgrounded()
        // The background write happens on the event thread, so that thread is drained before the
        // file is read.
        eventThreadIdle()
        assertTrue(pending.readText().contains(",app_inactive,"))
        // Back in the foreground, the held file is sent on a later flush and then deleted.
        lastCrash.onAppForegrounded()
        waitFor {
            aMinuteLater()
            events().contains(",app_inactive,") && !pending.exists()
        }
    }

    @Test
    fun failedRequestsBecomeNetworkErrorsAndStatsFollowAtTermination() {
        waitFor { events().contains(",app_open,") }
        // A port freed right after it is bound has nothing listening. The feed request therefore
        // fails with ConnectException and is logged as a network_error followed by 0.
        PUBLIC_FEED_URL = "http://localhost:${ServerSocket(0).use { it.localPort }}/feed.rss"
        compose.activity.homeViewModel.refreshEpisodes()
        waitFor {
            aMinuteLater()
            events().contains(",network_error,\"java.net.ConnectException,0,")
        }
        eventThreadIdle()
        // Calling onTaskRemoved on ForceTerminationService stands for the task being swiped away.
        // The stats and terminate events are then found in the pending file.
        Robolectric.buildService(ForceTerminationService::class.java).create().get().onTaskRemoved(null)
        val written = pending.readText()
        assertTrue(written, written.contains(",network_stats,") && written.contains(",app_terminate,"))
    }

    @Test
    fun anAnrReportBecomesAnArchiveThatTheNextSetupUploads() {
        waitFor { lastCrash.getCreateEventsUrl() != null }
        // NewMainOnly is called by reflection to build the ANRError that the SDK is handed.
        val newMainOnly = ANRError::class.java.getDeclaredMethod("NewMainOnly", java.lang.Long.TYPE).apply { isAccessible = true }
        lastCrash.onAppNotResponding(newMainOnly.invoke(null, 6000L) as ANRError)
        // The report is written asynchronously as a zip whose first entry is report.json.
        waitFor { archives.isNotEmpty() }
        val archive = archives.single().readBytes()
        ZipInputStream(archive.inputStream()).use { assertEquals("report.json", it.nextEntry!!.name) }

        // A fresh instance configured as at the next launch uploads the leftover archive and
        // deletes it, and the upload matches the file byte for byte.
        newLastCrash()
        LastCrash.configure(LASTCRASH_API_KEY, compose.activity)
        waitFor { archives.isEmpty() }
        assertTrue(archive.contentEquals(server.crashes.single()))
    }

    @Test
    fun aListenerIsToldOfCrashesAndTheAppSendsOrClearsThem() {
        waitFor { lastCrash.getCreateEventsUrl() != null }
        // An archive written directly for the current uuid plays the part of a crash left over
        // from an earlier run.
        LastCrashUpload.write(compose.activity, lastCrash.getUuid(), byteArrayOf(1, 2, 3))
        newLastCrash()
        var told = 0
        // With a listener set, found crashes are only reported to it. send then uploads them, and
        // clear deletes them without an upload.
        LastCrash.setListener { told++ }
        LastCrash.configure(LASTCRASH_API_KEY, compose.activity)
        waitFor { told == 1 }
        assertTrue(server.crashes.isEmpty())
        // send finishes its upload before it returns: the archive is gone and the server holds its
        // bytes without any wait.
        LastCrash.send()
        assertTrue(archives.isEmpty())
        assertTrue(byteArrayOf(1, 2, 3).contentEquals(server.crashes.single()))

        LastCrashUpload.write(compose.activity, lastCrash.getUuid(), byteArrayOf(4))
        LastCrash.clear()
        assertTrue(archives.isEmpty())
        assertEquals(1, server.crashes.size)
    }
}

/**
 * The server's configuration turns on ANR watching and video frames every 100 ms, and ample memory
 * is reported so that capture runs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LastCrashCaptureTest : AppTest({
    episodes += sampleEpisodes(); anrEnabled = true; videoEnabled = true; frameInterval = 100; newLastCrash()
    setMemory(low = false)
}) {
    private fun events() = server.events.joinToString("")

    @Test
    fun framesAreCapturedEveryIntervalAndALowMemoryTickLetsThoseBeyondTheNewCountGo() {
        // The capture manager appears only after the configuration has been read.
        waitFor { LastCrash.sharedInstance().getCaptureManager() != null }
        val capture = LastCrash.sharedInstance().getCaptureManager()
        // This counts filled slots, since empty ones are null.
        val frames = { capture.getCaptureScreenshots().count { it != null } }
        // The screen changes, and real time passes between the ticks.
        repeat(40) {
            // Drawing marks the screen as changed, and the sleep lets real time pass the interval,
            // so each looper advance can take a frame. Drawing stops once eight frames are held.
            if (frames() < 8) {
                capture.onDraw()
                Thread.sleep(120)
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            }
        }
        assertEquals(8, frames())
        // With low memory on the next tick, frames beyond a smaller count are let go, which leaves
        // at most five.
        setMemory(low = true)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertTrue(frames() <= 5)
    }

    @Test
    fun pauseUnpauseAndTheWatchdogAreReported() {
        waitFor { events().contains(",app_open,") }
        // Pause and unpause are logged as events. Each poll advances a minute so the batch is
        // sent, and with ANR watching on, an anr event also appears.
        LastCrash.pause()
        LastCrash.unpause()
        waitFor {
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
            events().contains(",pause,") && events().contains(",unpause,") && events().contains(",anr,")
        }
    }
}
