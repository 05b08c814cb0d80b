/*
 * Wraps a subclass-provided player with audio focus handling and broadcast receivers. play()
 * requests focus, registers the noisy-audio and connectivity receivers, and then calls onPlay().
 * pause() and stop() give up focus and unregister receivers before calling onPause() or onStop().
 * Focus changes and broadcasts call back into play(), pause(), stop() and setVolume(), with
 * broadcast work posted to a dedicated handler thread. Two flags carry resume intent between
 * callbacks: mPlayOnAudioFocus after a transient focus loss, and shouldResume after connectivity
 * drops and returns.
 */
package com.ixtarex.majorityreport.audio.service.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.support.v4.media.MediaMetadataCompat

/*
  Hide the details of setting up and handling an {@link AudioManager} for the
  music playback use case.
 */
abstract class PlayerAdapter constructor(context: Context) {
    companion object {
        private val AUDIO_NOISY_INTENT_FILTER =
            IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        private val CONNECT_INTENT_FILTER = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        /**
         * Full volume, restored when focus is regained while playback is already running.
         */
        private const val MEDIA_VOLUME_DEFAULT = 1.0f
        private const val MEDIA_VOLUME_DUCK    = 0.2f
    }

    private val mApplicationContext: Context = context.applicationContext
    private val mAudioManager: AudioManager = mApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Set when a transient focus loss paused playback, so the next AUDIOFOCUS_GAIN resumes it;
     * while it is true, pause() keeps the focus request alive.
     */
    private var mPlayOnAudioFocus = false

    private inner class AudioFocusHelper: AudioManager.OnAudioFocusChangeListener {
        /**
         * Returns true only for an immediate grant; AUDIOFOCUS_REQUEST_DELAYED or FAILED gives
         * false, so play() does not start playback.
         */
        fun requestAudioFocus(): Boolean {
            val result: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Stored in a field because the focus request built just below needs the same
                // attributes.
                mPlaybackAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                mFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).run {
                    setAudioAttributes(mPlaybackAttributes!!)
                    setAcceptsDelayedFocusGain(true)
                    // With this set, the system reports AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK to the
                    // listener instead of ducking automatically, and the listener pauses in that
                    // case.
                    setWillPauseWhenDucked(true)
                    // Focus callbacks run on the adapter's handler thread, the same thread that
                    // runs the posted broadcast work.
                    setOnAudioFocusChangeListener(this@AudioFocusHelper, mHandler)
                    build()
                }

                result = mAudioManager.requestAudioFocus(mFocusRequest!!)
            } else {
                // Before API 26, the listener itself identifies the request, so abandoning later
                // only needs the listener.
                result = mAudioManager.requestAudioFocus(
                    this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }

        /**
         * Gives up audio focus, using the last focus request on newer platforms.
         */
         fun abandonAudioFocus() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Does nothing if no request has been built yet, for example when stop() runs
                // before any play().
                mFocusRequest?.let { mAudioManager.abandonAudioFocusRequest(it) }
            } else {
                mAudioManager.abandonAudioFocus(this)
            }
        }

        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                // If a transient loss paused playback, play() requests focus again and resumes.
                // Otherwise, running playback is returned to full volume. The flag is cleared in
                // every case.
                AudioManager.AUDIOFOCUS_GAIN -> {
                    if (mPlayOnAudioFocus && !isPlaying()) {
                        play()
                    } else if (isPlaying()){
                        setVolume(MEDIA_VOLUME_DEFAULT)
                    }
                    mPlayOnAudioFocus = false
                }
                // On a permanent loss the flag is cleared first, so the pause() that follows also
                // abandons focus and does not wait for a later gain.
                AudioManager.AUDIOFOCUS_LOSS -> {
                    abandonAudioFocus()
                    mPlayOnAudioFocus = false
                    pause()
                }
                // Only running playback is marked for resume. pause() then sees the flag and keeps
                // the focus request, so a later AUDIOFOCUS_GAIN can arrive.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    if (isPlaying()) {
                        mPlayOnAudioFocus = true
                        pause()
                    }
                }
            }
        }

    }

    /**
     * Started as soon as the adapter is constructed. quit() ends it.
     */
    protected val mHandlerThread = HandlerThread("PlayerAdapterHandlerThread").also { it.start() }
    protected val mHandler = Handler(mHandlerThread.looper)

    private val mAudioFocusHelper = AudioFocusHelper()
    private var mPlaybackAttributes: AudioAttributes? = null
    private var mFocusRequest: AudioFocusRequest? = null

    /**
     * Pauses on ACTION_AUDIO_BECOMING_NOISY, such as when headphones are unplugged. The check runs
     * on the handler thread.
     */
    private val mAudioNoisyReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action) {
                mHandler.post(
                    fun(){
                        if (isPlaying()) {
                            pause()
                        }
                    }
                )
            }
        }
    }

    /**
     * These flags keep registering and unregistering idempotent, because unregistering a receiver
     * that is not registered throws.
     */
    private var mAudioNoisyReceiverRegistered = false
    private var mReconnectReceiverRegistered = false

    /**
     * Does nothing for downloads. When connectivity is lost, running playback is paused and
     * remembered. When it returns, a live stream is stopped and restarted from its current media,
     * and any other media simply resumes through play().
     */
    private val mReconnectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mHandler.post(
                fun(){
                    if (isDownload()) {
                        return
                    }
                    if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                        if (isPlaying()) {
                            shouldResume = true
                            pause()
                        }
                    } else if (shouldResume) {
                        shouldResume = false
                        if (isLive()) {
                            stop()
                            getCurrentMedia()?.let { playFromMedia(it) }
                        } else {
                            play()
                        }
                    }
                }
            )
        }
    }

    /**
     * Set only when a connectivity loss paused playback; cleared once connectivity returns.
     */
    private var shouldResume = false


    fun play() {
        if (mAudioFocusHelper.requestAudioFocus()) {
            registerAudioNoisyReceiver()
            onPlay()
        }
    }

    /**
     * Called when media is ready to be played and indicates the app has audio focus.
     */
    protected abstract fun onPlay()

    /**
     * Unregisters only the noisy receiver, so the connectivity receiver stays registered and can
     * resume playback later.
     */
    fun pause() {
        if (!mPlayOnAudioFocus) {
            mAudioFocusHelper.abandonAudioFocus()
        }
        unregisterAudioNoisyReceiver()
        onPause()
    }

    /**
     * Called when media must be paused.
     */
    protected abstract fun onPause()

    /**
     * Unregisters both receivers and always abandons focus, whatever mPlayOnAudioFocus holds.
     */
    fun stop() {
        mAudioFocusHelper.abandonAudioFocus()
        unregisterAudioNoisyReceiver()

        if (mReconnectReceiverRegistered) {
            mApplicationContext.unregisterReceiver(mReconnectReceiver)
            mReconnectReceiverRegistered = false
        }

        onStop()
    }

    /**
     * Called when the media must be stopped. The player should clean up resources at this
     * point.
     */
    protected abstract fun onStop()

    /**
     * Ends the handler thread once the adapter is no longer used.
     */
    fun quit() {
        // Messages that are already due are still delivered; messages posted for later are
        // dropped.
        mHandlerThread.quitSafely()
    }

    abstract fun playFromMedia(metadata: MediaMetadataCompat?)

    abstract fun setVolume(volume: Float)

    abstract fun seekTo(position: Long)

    abstract fun isPlaying(): Boolean

    abstract fun getDuration(): Int

    abstract fun getCurrentMedia(): MediaMetadataCompat?

    abstract fun isLive(): Boolean

    abstract fun isDownload(): Boolean

    abstract fun playFromUri(uri: Uri?)

    /**
     * Registers both the noisy and the connectivity receiver, each at most once.
     */
    private fun registerAudioNoisyReceiver() {
        if (!mAudioNoisyReceiverRegistered) {
            mApplicationContext.registerReceiver(mAudioNoisyReceiver, AUDIO_NOISY_INTENT_FILTER)
            mAudioNoisyReceiverRegistered = true
        }
        if (!mReconnectReceiverRegistered) {
            mApplicationContext.registerReceiver(mReconnectReceiver, CONNECT_INTENT_FILTER)
            mReconnectReceiverRegistered = true
        }
    }

    /**
     * Clears the flag in finally even if unregistering throws, so the next play() registers again.
     */
    private fun unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            try {
                mApplicationContext.unregisterReceiver(mAudioNoisyReceiver)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                mAudioNoisyReceiverRegistered = false
            }

        }
    }

}
