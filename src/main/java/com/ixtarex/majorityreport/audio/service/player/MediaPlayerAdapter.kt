/*
 * Wraps an Android MediaPlayer that plays one item at a time from a URI, either on-demand media or
 * the live stream identified by LIVE_URL. Every state change goes to a PlaybackInfoListener as a
 * PlaybackStateCompat. playFromMedia decides whether to reuse the current player or to release it
 * and prepare a new one asynchronously, with an optional seek to a stored cursor before playback
 * begins; onPlay, onPause, seekTo and onStop then drive that player. For non-live media, a single
 * background thread polls the position every 500 ms while playing and reports only changes.
 * mMediaPlayerLock guards the player reference because that thread and callers use it at the same
 * time, and several exception handlers drop the reference so the next load creates a fresh player.
 */
package com.ixtarex.majorityreport.audio.service.player

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_URI
import android.support.v4.media.session.PlaybackStateCompat

import com.ixtarex.majorityreport.ui.live.LIVE_URL

import java.io.FileNotFoundException
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * mPlaybackInfoListener receives every report built in notifyPlaybackInfoListeners, including the
 * timer's position updates and the completion callback.
 */
class MediaPlayerAdapter(
    context: Context,
    private val mPlaybackInfoListener: PlaybackInfoListener
) : PlayerAdapter(context) {
    private val mContext: Context
    private var mFilename: String? = null
    private var mMediaPlayer: MediaPlayer? = null
    /**
     * Current PlaybackStateCompat state code, starting at 0 (STATE_NONE). It is volatile because
     * the timer thread reads it outside the lock.
     */
    @Volatile private var mState = 0
    /**
     * Set when the state becomes STOPPED. It makes the next playFromMedia reload even the same
     * URI, because the stopped player was released.
     */
    private var mCurrentMediaPlayedToCompletion = false
    /**
     * Seek target in ms taken while not playing, or -1 for none. It is reported instead of the
     * player's position until the state reaches PLAYING.
     */
    @Volatile private var mSeekWhileNotPlaying = -1
    /**
     * Requested speed, kept even when it can't be applied yet so onPlay can apply it later. Live
     * audio ignores it and uses 1.0.
     */
    private var playbackSpeed = 1f

    val backgroundExecutor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()

    /**
     * Last values sent by timer, -1 until the first report.
     */
    private var lastReportedPosition = -1
    private var lastReportedDuration = -1

    /**
     * Runs on the executor thread. It skips live audio and every state but PLAYING, and reports
     * only when position or duration differs from the last report; for example, two ticks that
     * both read 12000 ms produce a single report.
     */
    fun timer() {
        if (isLiveAudio) {
            return
        }
        if (mState == PlaybackStateCompat.STATE_PLAYING) {
            synchronized(mMediaPlayerLock) {
                mMediaPlayer?.let {
                    val position = it.currentPosition
                    val duration = it.duration
                    if (position != lastReportedPosition || duration != lastReportedDuration) {
                        lastReportedPosition = position
                        lastReportedDuration = duration
                        notifyPlaybackInfoListeners()
                    }
                }
            }
        }
    }

    /**
     * The speed is stored first whatever happens next. It reaches the player only when one exists,
     * is prepared, and the device is API 23 or later, where playbackParams exists. Failures are
     * printed and swallowed, and the stored value is still used by the next onPlay.
     */
    fun setPlaybackSpeed(playbackSpeed: Float) {
        this.playbackSpeed = playbackSpeed
        // Can be called before mMediaPlayer exists
        synchronized(mMediaPlayerLock) {
            if (mMediaPlayer != null) {
                if (isPrepared) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val newSpeed = if (isLiveAudio) 1.0f else playbackSpeed
                        try {
                            mMediaPlayer!!.playbackParams =
                                mMediaPlayer!!.playbackParams.setSpeed(newSpeed)
                            if (mMediaPlayer!!.isPlaying) {
                                mMediaPlayer!!.pause()
                                mMediaPlayer!!.start()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Nothing to do
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-sends PLAYING so listeners get a fresh position and timestamp; in any other state it does
     * nothing.
     */
    fun triggerPlayingStateUpdate() {
        if (mState == PlaybackStateCompat.STATE_PLAYING) {
            setNewState(PlaybackStateCompat.STATE_PLAYING)
        }
    }

    /**
     * Once the [MediaPlayer] is released, it can't be used again, and another one has to be
     * created. That's why this method is private, and called by play not
     * the constructor.
     */
    private fun initializeMediaPlayer() {
        synchronized(mMediaPlayerLock) {
            if (mMediaPlayer == null) {
                val player = MediaPlayer()
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                // Completion never sets STOPPED, so mCurrentMediaPlayedToCompletion stays false
                // and replaying the same URI reuses this player instead of reloading it.
                player.setOnCompletionListener {
                    mPlaybackInfoListener.onPlaybackCompleted()
                    // Set the state to "paused" because it most closely matches the state
                    // in MediaPlayer with regards to available state transitions compared
                    // to "stop".
                    // Paused allows: seekTo(), start(), pause(), stop()
                    // Stop allows: stop()
                    setNewState(PlaybackStateCompat.STATE_PAUSED)
                }
                mMediaPlayer = player
            }
        }
    }

    /**
     * Null metadata is ignored. The player reloads when no file was loaded yet, the URI differs,
     * the last item was stopped, or the item is live; otherwise the existing player only resumes
     * if it isn't playing. For example, two calls with the same on-demand URI while paused resume
     * without preparing again, but the live URL is prepared again every time.
     */
    override fun playFromMedia(metadata: MediaMetadataCompat?) {
        if (metadata == null) {
            return
        }
        // Stored before any check, so getCurrentMedia and the retry in onPlay see the newest item
        // even if loading fails later.
        currentMedia = metadata

        val mediaId = metadata.description.mediaId

        var mediaChanged = mFilename == null ||
                currentMedia!!.getString(METADATA_KEY_MEDIA_URI) != mFilename

        if (mCurrentMediaPlayedToCompletion) {
            // Last audio file was played to completion, the resourceId hasn't changed, but the
            // player was released, so force a reload of the media file for playback.
            mediaChanged = true
            mCurrentMediaPlayedToCompletion = false
        }

        mFilename = metadata.getString(METADATA_KEY_MEDIA_URI)
        // The comparison ignores case, so any capitalisation of LIVE_URL counts as live.
        isLiveAudio = mFilename?.equals(LIVE_URL, ignoreCase = true) ?: false

        if (isLiveAudio || mediaChanged) {

            // Releases any previous player and clears isPrepared, so the position and speed code
            // won't touch the new player before it is ready.
            release()
            isPrepared = false
            mFilename = metadata.getString(METADATA_KEY_MEDIA_URI)

            // Initially create the mediaPlayer
            initializeMediaPlayer()

            synchronized(mMediaPlayerLock) {
                if (mMediaPlayer != null) {
                    try {
                        try {
                            mMediaPlayer!!.setDataSource(mContext, Uri.parse(mFilename))
                        } catch (e: FileNotFoundException) {
                            // For non-live media, a missing file reports an error and returns here
                            // with an unprepared player. For live audio, preparation continues.
                            if (!isLiveAudio) {
                                setNewState(PlaybackStateCompat.STATE_ERROR)
                                return
                            }
                        }

                        // With a cursor above 0, preparation ends in a seek and the seek-complete
                        // listener below starts playback; otherwise playback starts at once. For
                        // example, setPlaybackCursor(90000) before loading seeks to 90 s first,
                        // while a cursor of 0 or -1 starts at the beginning.
                        mMediaPlayer!!.setOnPreparedListener {
                            if (mCursor > 0) {
                                it.seekTo(mCursor)
                            } else {
                                isPrepared = true
                                play()
                            }
                        }
                        // This also fires on later seeks, but by then mCursor is -1, so only the
                        // first seek, driven by the cursor, starts playback.
                        mMediaPlayer!!.setOnSeekCompleteListener {
                            if (mCursor > 0) {
                                mCursor = -1
                                isPrepared = true
                                play()
                            }
                        }
                        // Returns at once; the listeners above run when preparation finishes.
                        mMediaPlayer!!.prepareAsync()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Any other failure from setDataSource or prepareAsync leaves an
                        // unprepared player and reports ERROR.
                        setNewState(PlaybackStateCompat.STATE_ERROR)
                    }
                }
            }
        } else {
            // The same item is already loaded, so playback resumes only if it isn't already
            // playing.
            if (!isPlaying()) {
                play()
            }
        }
    }

    /**
     * Returns 0 when there is no player, the item is live, or the state is STATE_NONE; otherwise
     * it returns the player's duration in ms.
     */
    override fun getDuration(): Int {
        synchronized(mMediaPlayerLock) {
            if (mMediaPlayer == null) {
                return 0
            }
            if (isLiveAudio) {
                return 0
            }
            // Any state other than STATE_NONE reports the player's duration.
            return if (mState > PlaybackStateCompat.STATE_NONE) {
                mMediaPlayer?.duration ?: 0
            } else 0
        }
    }

    override fun onStop() {
        // The STOPPED report is sent before release, so it can still read the player's position,
        // and it marks the item for reload on the next playFromMedia.
        setNewState(PlaybackStateCompat.STATE_STOPPED)
        release()
    }

    /**
     * Sets the field to null so initializeMediaPlayer builds a new player, because a released
     * player can't be used again.
     */
    private fun release() {
        synchronized(mMediaPlayerLock) {
            if (mMediaPlayer != null) {
                mMediaPlayer!!.stop()
                mMediaPlayer!!.release()
                mMediaPlayer = null
            }
        }
    }

    /**
     * An IllegalStateException from the player drops the reference and returns false, so later
     * calls act as if there is no player.
     */
    override fun isPlaying(): Boolean {
            synchronized(mMediaPlayerLock) {
                if (mMediaPlayer != null) {
                    try {
                        return mMediaPlayer!!.isPlaying
                    } catch (e: IllegalStateException) {
                        mMediaPlayer = null
                    }
                }
                return false
            }
        }

    /**
     * False whenever no player exists, even if the last item was the live URL.
     */
    override fun isLive(): Boolean {
            synchronized(mMediaPlayerLock) {
                return if (mMediaPlayer == null) {
                    false
                } else isLiveAudio
            }
        }

    override fun isDownload(): Boolean {
            if (isLiveAudio) {
                return false
            }
            if (mFilename != null) {
                val name = mFilename!!.lowercase(Locale.getDefault())
                if (name.startsWith("file://")) {
                    return true
                }
            }
            return false
        }

    /**
     * True only once playback is about to start after preparation and any cursor seek. It is reset
     * to false on every reload.
     */
    private var isPrepared = false
    /**
     * Set from the URI in playFromMedia. Live audio always plays at speed 1.0, reports a duration
     * of 0 and is skipped by the timer.
     */
    private var isLiveAudio = false
    /**
     * Does nothing when there is no player or it is already playing. Otherwise the stored speed,
     * or 1.0 for live audio, is applied on API 23 or later, then the player starts and PLAYING is
     * reported.
     */
    override fun onPlay() {
        try {
            synchronized(mMediaPlayerLock) {
                if (mMediaPlayer != null) {
                    if (!mMediaPlayer!!.isPlaying) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            val newSpeed = if (isLiveAudio) 1.0f else playbackSpeed
                            try {
                                mMediaPlayer!!.playbackParams =
                                    mMediaPlayer!!.playbackParams.setSpeed(newSpeed)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // Nothing to do
                            }
                        }
                        mMediaPlayer!!.start()
                        setNewState(PlaybackStateCompat.STATE_PLAYING)
                    }
                }
            }
        } catch (e: IllegalStateException) {
            // The player is released and dropped, and playFromMedia is retried with the same
            // metadata, which a cleared filename makes reload.
            val curMedia = currentMedia
            if (curMedia != null) {
                synchronized(mMediaPlayerLock) {
                    mMediaPlayer?.release()
                    mMediaPlayer = null
                }
                mFilename = null
                playFromMedia(curMedia)
            }
        }
    }

    /**
     * Reports PAUSED whenever a player exists, even if it wasn't playing. An IllegalStateException
     * drops the player reference and sends no report.
     */
    override fun onPause() {
        try {
            synchronized(mMediaPlayerLock) {
                if (mMediaPlayer != null) {
                    if (mMediaPlayer!!.isPlaying) {
                        mMediaPlayer!!.pause()
                    }
                    setNewState(PlaybackStateCompat.STATE_PAUSED)
                }
            }
        } catch (e: IllegalStateException) {
            synchronized(mMediaPlayerLock) {
                mMediaPlayer = null
            }
        }
    }

    /**
     * Every state change passes through here, so each call produces exactly one listener report.
     */
    private fun setNewState(newPlayerState: Int) {
        mState = newPlayerState

        // Whether playback goes to completion, or whether it is stopped, the
        // mCurrentMediaPlayedToCompletion is set to true.
        if (mState == PlaybackStateCompat.STATE_STOPPED) {
            mCurrentMediaPlayedToCompletion = true
        }

        notifyPlaybackInfoListeners()
    }

    /**
     * The position comes from a pending seek target if there is one, otherwise from the player
     * once it is prepared, otherwise 0. The pending target is cleared only when the state is
     * PLAYING, and that report still uses it. For example, seekTo(60000) while paused reports
     * 60000, the next onPlay reports 60000 and clears it, and later timer ticks read the player.
     */
    private fun notifyPlaybackInfoListeners() {
        var reportPosition: Long = 0
        if (mSeekWhileNotPlaying >= 0) {
            reportPosition = mSeekWhileNotPlaying.toLong()
            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                mSeekWhileNotPlaying = -1
            }
        } else {
            synchronized(mMediaPlayerLock) {
                if (mMediaPlayer != null) {
                    if (isPrepared) {
                        reportPosition = mMediaPlayer!!.currentPosition.toLong()
                    }
                }
            }
        }
        // The elapsedRealtime timestamp and the speed let a controller estimate the position
        // between reports.
        val reportState = PlaybackStateCompat.Builder()
            .setActions(availableActions)
            .setState(
                mState,
                reportPosition,
                if (isLiveAudio) 1.0f else playbackSpeed,
                SystemClock.elapsedRealtime()
            )
            .build()
        mPlaybackInfoListener.onPlaybackStateChange(reportState)
    }

    /**
     * The target is recorded for reporting only while not playing. The player then seeks, and the
     * current state is sent again with the new position. Any exception drops the player and
     * reports ERROR.
     */
    override fun seekTo(position: Long) {
        try {
            synchronized(mMediaPlayerLock) {
                if (mMediaPlayer != null) {
                    if (!mMediaPlayer!!.isPlaying) {
                        mSeekWhileNotPlaying = position.toInt()
                    }
                    mMediaPlayer!!.seekTo(position.toInt())
                    setNewState(mState)
                }
            }
        } catch (e: Exception) {
            synchronized(mMediaPlayerLock) {
                mMediaPlayer = null
            }
            setNewState(PlaybackStateCompat.STATE_ERROR)
        }
    }

    /**
     * Sets the same volume on both channels; with no player the call is ignored.
     */
    override fun setVolume(volume: Float) {
        synchronized(mMediaPlayerLock) {
            if (mMediaPlayer != null) {
                mMediaPlayer!!.setVolume(volume, volume)
            }
        }
    }

    /**
     * Last metadata given to playFromMedia. It is kept after release so onPlay can reload it.
     */
    private var currentMedia: MediaMetadataCompat? = null

    override fun getCurrentMedia(): MediaMetadataCompat? {
        return currentMedia
    }

    /**
     * Play-from-id, play-from-search and skip next/previous are always offered, plus controls for
     * the current state. For example, PAUSED adds PLAY and STOP, and SEEK_TO is offered only while
     * PLAYING.
     */
    private val availableActions: Long
        get() {
            var actions = (PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                    or PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                    or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
            actions = when (mState) {
                PlaybackStateCompat.STATE_STOPPED     -> actions or (PlaybackStateCompat.ACTION_PLAY
                                or PlaybackStateCompat.ACTION_PAUSE)
                PlaybackStateCompat.STATE_PAUSED      -> actions or (PlaybackStateCompat.ACTION_PLAY
                                or PlaybackStateCompat.ACTION_STOP)
                PlaybackStateCompat.STATE_PLAYING     -> actions or (PlaybackStateCompat.ACTION_STOP
                                or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_SEEK_TO)
                else                                  -> actions or (PlaybackStateCompat.ACTION_PLAY_PAUSE
                                or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE
                                or PlaybackStateCompat.ACTION_STOP)
            }
            return actions
        }

    override fun playFromUri(uri: Uri?) {
    }

    /**
     * Cursor for MediaPlayer.seekTo() to be set on MediaPlayer.setOnPreparedListener.
     */
    private var mCursor = -1

    /**
     * Takes effect only at the next reload in playFromMedia, where a value above 0 causes a seek,
     * and the seek-complete listener then resets it to -1.
     */
    fun setPlaybackCursor(cursor: Int) {
        mCursor = cursor
    }

    /**
     * Guards access to mMediaPlayer between the executor thread and the calling threads.
     */
    private val mMediaPlayerLock = Any()

    /**
     * Runs after every property initializer above, including the lock and the flags, so the first
     * timer tick finds them all set. The application context is kept rather than the context
     * passed in.
     */
    init {
        mContext = context.applicationContext
        backgroundExecutor.scheduleAtFixedRate(
            { timer() },
            0, 500, TimeUnit.MILLISECONDS
        )
    }
}
