/*
 * Runs a media browser service whose session, player adapter, notification manager and
 * ServiceManager are built on a background HandlerThread. onCreate posts that setup to the thread.
 * Controller commands go to MediaSessionCallback, which drives MediaPlayerAdapter. The adapter
 * reports state back through MediaPlayerListener, which adds the duration, publishes the state on
 * the session and tells ServiceManager to enter, update or leave the foreground. Browsing clients
 * get one root and a flat list of playable items from PodcastLibrary.
 */
package com.ixtarex.majorityreport.audio.service

import android.app.ActivityManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import com.ixtarex.majorityreport.audio.service.notifications.MediaNotificationManager
import com.ixtarex.majorityreport.audio.service.player.MediaPlayerAdapter
import com.ixtarex.majorityreport.audio.service.player.PlaybackInfoListener

class MediaPlaybackService : MediaBrowserServiceCompat() {
    private var mediaNotificationManager: MediaNotificationManager? = null
    private var mediaPlaybackAdapter: MediaPlayerAdapter? = null
    private var mediaSession: MediaSessionCompat? = null
    private var mediaSessionCallback: MediaSessionCallback? = null
    private lateinit var stateBuilder: PlaybackStateCompat.Builder
    private val podcastLibrary = PodcastLibrary()
    private var serviceManager: ServiceManager? = null
    private var mHandlerThread: HandlerThread? = null
    private var mHandler: Handler? = null

    override fun onCreate() {
        super.onCreate()
        mHandlerThread = HandlerThread("HandlerThread")
        mHandlerThread!!.start()
        val looper = mHandlerThread!!.looper
        mHandler = Handler(looper)
        // The session is created on the handler thread rather than in onCreate itself, so
        // setCallback is called from that thread and session callbacks are delivered there, off
        // the main thread.
        mHandler!!.post { createSession() }
    }

    fun createSession() {
        mediaSession = MediaSessionCompat(baseContext, "MediaPlaybackService").apply {
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS or
                    MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
            )
            stateBuilder = PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PLAY_PAUSE)
            setPlaybackState(stateBuilder.build())
            // setSessionToken is the browser service's method. It publishes this session's token
            // so browser clients can connect, and it must run before ServiceManager is built
            // below, whose sessionToken!! reads this value.
            setSessionToken(sessionToken)
        }
        mediaNotificationManager = MediaNotificationManager(this)
        mediaPlaybackAdapter = MediaPlayerAdapter(this, MediaPlayerListener())
        serviceManager = ServiceManager(this, mediaNotificationManager!!, mediaPlaybackAdapter!!, sessionToken!!)
        mediaSessionCallback = MediaSessionCallback(mediaSession!!, mediaPlaybackAdapter!!)
        mediaSession!!.setCallback(mediaSessionCallback)
    }

    /**
     * Stops the player and releases the session on the session's thread, then lets the threads end.
     */
    override fun onDestroy() {
        // This block is posted so it runs on the thread that owns the session and player.
        // quitSafely below still delivers messages already queued, so this block runs before the
        // thread stops.
        mHandler?.post {
            mediaPlaybackAdapter?.stop()
            mediaPlaybackAdapter?.backgroundExecutor?.shutdown()
            mediaPlaybackAdapter?.quit()
            mediaSession?.release()
        }
        mHandlerThread?.quitSafely()
        super.onDestroy()
    }

    private inner class MediaPlayerListener : PlaybackInfoListener() {

        override fun onPlaybackStateChange(state: PlaybackStateCompat?) {
            var newState = state
            // Attach the duration to the state bundle.
            // Report the state to the MediaSession.
            if (state != null) {
                val stateBuilder = PlaybackStateCompat.Builder(state)
                val extras = Bundle()
                // Builder(state) copies the incoming state, and setExtras replaces its extras with
                // a bundle that holds only the duration, which is 0 when there is no adapter. A
                // null state skips this step and reaches the session unchanged.
                extras.putInt("duration", mediaPlaybackAdapter?.getDuration() ?: 0)
                stateBuilder.setExtras(extras)
                newState = stateBuilder.build()
            }
            mediaSession?.setPlaybackState(newState)

            // Manage the started state of this service.
            try {
                // Only playing, paused and stopped change the service's state, and other states
                // only update the session. Any exception raised here, including from a null state,
                // is printed and not rethrown.
                serviceManager?.run {
                    when (newState!!.state) {
                        PlaybackStateCompat.STATE_PLAYING -> {
                            moveServiceToStartedState(newState)
                        }

                        PlaybackStateCompat.STATE_PAUSED -> {
                            updateNotificationForPause(newState)
                        }

                        PlaybackStateCompat.STATE_STOPPED -> {
                            moveServiceOutOfStartedState(newState)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun isAppInForeground(): Boolean {
            var isInForeground = false
            val runningAppProcessInfo = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(runningAppProcessInfo)
            // A visible but unfocused app also counts as foregrounded.
            if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isInForeground = true
            }
            if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                isInForeground = true
            }
            return isInForeground
        }

    }

    /**
     * getRoot always returns a non-null id, so every client is accepted. No extras are sent with
     * the root.
     */
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {
        return podcastLibrary.getRoot()?.let { BrowserRoot(it, null) }
    }

    override fun onLoadChildren(
        parentMediaId: String,
        result: Result<List<MediaItem>>
    ) {
        // parentMediaId is ignored, so any parent gets the same flat list, sent synchronously.
        result.sendResult(podcastLibrary.mediaItems)
    }
}
