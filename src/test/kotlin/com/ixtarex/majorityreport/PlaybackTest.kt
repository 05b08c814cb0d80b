/*
 * Tests episode playback end to end. MainActivity's controls drive the shared player, whose
 * uiState and currentPosition are polled with waitFor, while ShadowMediaPlayer plays the media,
 * with durations registered per URL. Media time advances only when the main looper is idled, which
 * listen does, and positions are then compared within 2 s by waitForPosition. Other tests reach
 * the MediaPlaybackService bound by ServerRule through a MediaControllerCompat, its shadow's
 * foreground state or a MediaBrowserCompat. SavedPositionTest seeds playback.json before launch,
 * and MediaSessionCallbackTest drives the session callback directly without the activity.
 */
package com.ixtarex.majorityreport

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Environment
import android.os.Looper
import android.net.Uri
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.lifecycle.Lifecycle
import com.ixtarex.majorityreport.audio.service.MediaSessionCallback
import com.ixtarex.majorityreport.audio.service.player.MediaPlayerAdapter
import com.ixtarex.majorityreport.audio.service.player.PlaybackInfoListener
import org.junit.Assert.assertNull
import org.junit.Rule
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.ixtarex.majorityreport.audio.PlayerUiState
import com.ixtarex.majorityreport.audio.service.notifications.NOTIFICATION_ID
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlaybackTest : AppTest() {
    /**
     * In milliseconds, matching the 1:05:00 length of mr-2 in sampleEpisodes.
     */
    private val duration = 3_900_000
    private val player get() = compose.activity.appViewModel.appContainer.player
    private val episodeState get() = player.uiState.value as? PlayerUiState.Episode

    @Before
    fun media() {
        // Zero preparation delay, so play reaches STATE_PLAYING without waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/audio/mr-2.mp3")), ShadowMediaPlayer.MediaInfo(duration, 0))
    }

    private fun play() {
        waitForText("Tuesday Show")
        compose.onNodeWithText("Tuesday Show").performClick()
        compose.onNodeWithContentDescription("play").performClick()
        waitFor { episodeState?.playbackState == PlaybackStateCompat.STATE_PLAYING }
    }

    /** Lets the media clock run while playing and waits for the player to report the position. */
    private fun listen(seconds: Long) {
        // A null position counts as 0.
        val before = player.currentPosition ?: 0
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
        waitFor { (player.currentPosition ?: 0) >= before + seconds * 1000 }
    }

    /**
     * A null position becomes -99_999, so it never lands within the 2_000 ms tolerance of any
     * expected position.
     */
    private fun waitForPosition(expected: Int) = waitFor { Math.abs((player.currentPosition ?: -99_999) - expected) < 2_000 }

    /**
     * Builds a new controller on the service's session at each call, reading the state as the
     * service publishes it.
     */
    private fun session() = MediaControllerCompat(compose.activity, serverRule.playbackService.sessionToken!!)

    @Test
    fun playFromTheEpisodeScreenThenPause() {
        play()
        compose.onNodeWithContentDescription("pause").performClick()
        waitFor { episodeState?.playbackState == PlaybackStateCompat.STATE_PAUSED }
        compose.onNodeWithContentDescription("play").assertExists()
    }

    @Test
    fun whileConnectingTheRestartButtonStops() {
        // A preparation delay of 3_600_000 ms keeps the player in STATE_CONNECTING for the whole
        // test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/audio/mr-2.mp3")), ShadowMediaPlayer.MediaInfo(duration, 3_600_000))
        waitForText("Tuesday Show")
        compose.onNodeWithText("Tuesday Show").performClick()
        compose.onNodeWithContentDescription("play").performClick()
        waitFor { episodeState?.playbackState == PlaybackStateCompat.STATE_CONNECTING }
        // While connecting, the replay button stops playback instead of restarting it, which
        // leaves a play button.
        compose.onNodeWithContentDescription("replay").performClick()
        waitFor { episodeState?.playbackState != PlaybackStateCompat.STATE_CONNECTING }
        compose.onNodeWithContentDescription("play").assertExists()
    }

    @Test
    fun skipButtonsMoveThirtySecondsWithinTheEpisode() {
        play()
        compose.onNodeWithContentDescription("-30").performClick()
        listen(10)
        compose.onNodeWithContentDescription("-30").performClick()
        listen(60)
        compose.onNodeWithContentDescription("+30").performClick()
        // Each button moves the position 30 000 ms, so the -30 below takes 100 s to 70 s;
        // waitForPosition allows 2 s either way.
        waitForPosition(100_000)
        compose.onNodeWithContentDescription("-30").performClick()
        waitForPosition(70_000)
    }

    @Test
    fun sliderSeeksAndForwardStopsAtTheEnd() {
        play()
        // SetProgress takes a fraction of the duration: 0.5 of 3_900_000 seeks to 1_950_000 ms.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        waitForPosition(duration / 2)
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.995f) }
        // 0.995 gives 3_880_500 ms, under 20 s from the end, so the +30 below would pass the end.
        waitForPosition((duration * 0.995f).toInt())
        compose.onNodeWithContentDescription("+30").performClick()
        listen(1)
        // After the forward skip the position is still below the duration.
        assertTrue(player.currentPosition!! < duration)
    }

    @Test
    fun aSeekWhilePausedIsReportedAtOnce() {
        play()
        compose.onNodeWithContentDescription("pause").performClick()
        waitFor { episodeState?.playbackState == PlaybackStateCompat.STATE_PAUSED }
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        // The position is checked without resuming, so the seek has to be reported while paused.
        waitForPosition(duration / 2)
    }

    @Test
    fun rateCyclesIsKeptAndReachesThePlayer() {
        play()
        // Each click advances one step; six clicks wrap past 2x back to 1x and end on 1.25x.
        val rates = listOf("1x", "1.25x", "1.5x", "1.75x", "2x", "1x", "1.25x")
        for (i in 0 until rates.size - 1) {
            compose.onNodeWithText(rates[i]).performClick()
            waitForText(rates[i + 1])
        }
        val preferences = compose.activity.getSharedPreferences("MajorityReportPlayer", Context.MODE_PRIVATE)
        // The last chosen rate is stored under the rate key of the MajorityReportPlayer
        // preferences.
        assertEquals(1.25f, preferences.getFloat("rate", 0f))
        listen(1)
        // The speed is read from the session, not the UI, to show that the rate reached the
        // player.
        waitFor { session().playbackState.playbackSpeed == 1.25f }
    }

    @Test
    fun pauseSavesThePosition() {
        play()
        listen(120)
        compose.onNodeWithContentDescription("pause").performClick()
        // After 120 s the saved position is 120 000 ms or a little more, so its first digits are
        // 12.
        waitFor { File(podcasts, "playback.json").let { it.exists() && it.readText().contains("\"mr-2\":12") } }
    }

    @Test
    fun aDownloadedFilePlaysInsteadOfTheUrl() {
        waitForText("Tuesday Show")
        compose.onNodeWithText("Tuesday Show").performClick()
        // The download button is matched by an exactly empty content description.
        compose.onNodeWithContentDescription("", substring = false).performClick()
        waitForDescription("download completed")
        val file = File(podcasts, "mr-2.mp3").toURL().toString()
        // The downloaded file's URL is registered too, so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), ShadowMediaPlayer.MediaInfo(duration, 0))
        val created = mutableListOf<ShadowMediaPlayer>()
        // Records every shadow player created from here on, so the last one belongs to this play.
        ShadowMediaPlayer.setCreateListener { _, shadow -> created += shadow }
        compose.onNodeWithContentDescription("play").performClick()
        waitFor { episodeState?.playbackState == PlaybackStateCompat.STATE_PLAYING }
        // The player was given the local file, not the server URL.
        assertEquals(DataSource.toDataSource(file), created.last().dataSource)
    }

    @Test
    fun theServiceRunsInTheForegroundWhilePlaying() {
        play()
        val service = shadowOf(serverRule.playbackService)
        // Starting playback puts the service in the foreground with a Pause action.
        waitFor { service.lastForegroundNotification != null }
        assertEquals("Pause", service.lastForegroundNotification.actions[0].title)
        assertFalse(service.isForegroundStopped)

        compose.onNodeWithContentDescription("pause").performClick()
        val notifications = shadowOf(serverRule.playbackService.getSystemService(NotificationManager::class.java))
        // Pausing keeps the notification, now with a Play action, but takes the service out of the
        // foreground.
        waitFor { notifications.getNotification(NOTIFICATION_ID)?.actions?.get(0)?.title == "Play" }
        assertTrue(service.isForegroundStopped)

        player.stop()
        // Stopping the player makes the service stop itself.
        waitFor { service.isStoppedBySelf }
    }

    @Test
    fun losingAudioFocusOrTheOutputBecomingNoisyPauses() {
        play()
        val audio = shadowOf(compose.activity.getSystemService(AudioManager::class.java))
        // The focus listener is called directly with a permanent focus loss.
        audio.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        waitFor { episodeState?.playbackState == PlaybackStateCompat.STATE_PAUSED }

        compose.onNodeWithContentDescription("play").performClick()
        waitFor { episodeState?.playbackState == PlaybackStateCompat.STATE_PLAYING }
        // The noisy broadcast has to pause playback just as the focus loss did.
        compose.activity.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        waitFor { episodeState?.playbackState == PlaybackStateCompat.STATE_PAUSED }
    }

    @Test
    fun leavingTheActivityEndsThePlayersAndHomesTimers() {
        waitForText("Tuesday Show")
        // Captured while the activity is alive, since both properties are reached through
        // compose.activity.
        val player = player
        val home = compose.activity.homeViewModel
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        // Destroying the activity shuts down both background executors.
        assertTrue(player.backgroundExecutor.isShutdown)
        assertTrue(home.backgroundExecutor.isShutdown)
    }

    @Test
    fun destroyingTheServiceEndsItsThreads() {
        waitForText("Tuesday Show")
        // Counts live threads whose name ends in HandlerThread.
        val threads = { Thread.getAllStackTraces().keys.count { it.name.endsWith("HandlerThread") && it.isAlive } }
        val before = threads()
        serverRule.playbackService.onDestroy()
        // onDestroy ends two such threads.
        waitFor { threads() == before - 2 }
    }

    @Test
    fun mediaBrowserGetsTheRootAndItsChildren() {
        var children: List<MediaBrowserCompat.MediaItem>? = null
        lateinit var browser: MediaBrowserCompat
        // browser is lateinit so that the connection callback can refer to the browser it belongs
        // to.
        browser = MediaBrowserCompat(compose.activity, android.content.ComponentName(compose.activity, com.ixtarex.majorityreport.audio.service.MediaPlaybackService::class.java),
            object : MediaBrowserCompat.ConnectionCallback() {
                override fun onConnected() {
                    // Subscribes from onConnected, once browser.root is available.
                    browser.subscribe(browser.root, object : MediaBrowserCompat.SubscriptionCallback() {
                        override fun onChildrenLoaded(parentId: String, items: MutableList<MediaBrowserCompat.MediaItem>) {
                            children = items
                        }
                    })
                }
            }, null)
        browser.connect()
        waitFor { children != null }
        assertEquals("root", browser.root)
        // The root has no children.
        assertEquals(emptyList<MediaBrowserCompat.MediaItem>(), children)
    }
}

/**
 * Writes saved positions to playback.json in the podcasts folder and registers both episodes'
 * media before the activity starts, so the app finds them at launch.
 */
@RunWith(RobolectricTestRunner::class)
class SavedPositionTest : AppTest({
    episodes += sampleEpisodes()
    val podcasts = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PODCASTS)
    // Tuesday resumes at 2 min; Monday (45:10) is within its last 15 s and starts over.
    File(podcasts, "playback.json").writeText("{\"mr-2\":120000,\"mr-1\":2700000}")
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("/audio/mr-2.mp3")), ShadowMediaPlayer.MediaInfo(3_900_000, 0))
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("/audio/mr-1.mp3")), ShadowMediaPlayer.MediaInfo(2_710_000, 0))
}) {
    private val player get() = compose.activity.appViewModel.appContainer.player

    private fun playAndWaitForPosition(title: String, expected: Int) {
        compose.onNodeWithText(title).performClick()
        compose.onNodeWithContentDescription("play").performClick()
        waitFor { (player.uiState.value as? PlayerUiState.Episode)?.episode?.title == title &&
            player.playbackState == PlaybackStateCompat.STATE_PLAYING }
        // One second of playback after reaching STATE_PLAYING, so each expected position is its
        // start plus 1_000 ms.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitFor { Math.abs((player.currentPosition ?: -99_999) - expected) < 2_000 }
    }

    @Test
    fun playingAgainResumesAtTheSavedPositionUnlessNearTheEnd() {
        waitForText("Tuesday Show")
        playAndWaitForPosition("Tuesday Show", 121_000)
        compose.onNodeWithContentDescription("back").performClick()
        // Back returns to the episode list so that Monday Show can be opened.
        playAndWaitForPosition("Monday Show", 1_000)
    }
}

/** The session's commands, as the playback service joins its session, callback and player. */
@RunWith(RobolectricTestRunner::class)
class MediaSessionCallbackTest {
    @get:Rule
    val serverRule = ServerRule()

    @Test
    fun skipOnAnEmptyQueueRemoveAndPlayAfterStop() {
        // The callback is built by hand from a new session and a MediaPlayerAdapter on the bound
        // service, apart from the service's own session.
        val service = serverRule.playbackService
        val session = MediaSessionCompat(service, "test")
        val adapter = MediaPlayerAdapter(service, object : PlaybackInfoListener() {
            override fun onPlaybackStateChange(state: PlaybackStateCompat?) {}
        })
        val callback = MediaSessionCallback(session, adapter)
        val url = serverRule.server.url("/audio/mr-2.mp3")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(3_900_000, 0))
        val item = MediaDescriptionCompat.Builder().setMediaId("mr-2").setMediaUri(Uri.parse(url)).build()

        // Skipping on an empty queue comes first, so an exception there fails the test.
        callback.onSkipToNext()
        callback.onAddQueueItem(item)
        callback.onRemoveQueueItem(MediaDescriptionCompat.Builder().setMediaId("mr-2").build())
        callback.onPlay()
        // Adding and then removing the same media id leaves the queue empty, so play loads
        // nothing.
        assertNull(adapter.getCurrentMedia())

        callback.onAddQueueItem(item)
        callback.onPlay()
        callback.onStop()
        // Playing again after stop makes the session active again.
        callback.onPlay()
        assertTrue(session.isActive)
        // Stops the adapter's player so it does not keep running into later tests.
        adapter.stop()
    }
}
