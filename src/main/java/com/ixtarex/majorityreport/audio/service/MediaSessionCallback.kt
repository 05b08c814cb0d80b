/*
 * Turns media-session commands into calls on MediaPlayerAdapter and keeps a queue of at most one
 * item, since each add clears the queue first. onPrepare builds metadata for the current index and
 * activates the session. onPlay prepares first when nothing is prepared, then hands that metadata
 * to the adapter. Clearing mPreparedMedia on add, stop and skip forces the next play to rebuild
 * metadata from the current item.
 */
package com.ixtarex.majorityreport.audio.service

import android.os.Bundle
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import com.ixtarex.majorityreport.audio.service.player.MediaPlayerAdapter

class MediaSessionCallback(mediaSession: MediaSessionCompat, mediaPlayerAdapter: MediaPlayerAdapter) :
    MediaSessionCompat.Callback() {
    private var mPlayback: MediaPlayerAdapter
    private var mSession: MediaSessionCompat
    private val mPlaylist: MutableList<MediaSessionCompat.QueueItem> = ArrayList()
    /**
     * -1 means no item has been added yet or the queue was emptied.
     */
    private var mQueueIndex = -1
    private var mPreparedMedia: MediaMetadataCompat? = null
    private var rate: Double = 1.0

    override fun onAddQueueItem(description: MediaDescriptionCompat) {
        mPlaylist.clear()
        // Dropping the prepared media makes the next onPlay prepare the newly added item instead
        // of the old one.
        mPreparedMedia = null
        // The queue ID comes from the description's hashCode. Removal matches the media ID, since a
        // controller's description is a copy.
        mPlaylist.add(MediaSessionCompat.QueueItem(description, description.hashCode().toLong()))
        mQueueIndex = if (mQueueIndex == -1) 0 else mQueueIndex
        mSession.setQueue(mPlaylist)
    }

    override fun onRemoveQueueItem(description: MediaDescriptionCompat) {
        mPlaylist.removeAll { it.description.mediaId == description.mediaId }
        mQueueIndex = if (mPlaylist.isEmpty()) -1 else mQueueIndex
        mSession.setQueue(mPlaylist)
    }

    override fun onPrepare() {
        if (mQueueIndex < 0 && mPlaylist.isEmpty()) {
            // Nothing to play.
            return
        }
        val mediaId = mPlaylist[mQueueIndex].description.mediaId
        val description = mPlaylist[mQueueIndex].description
        // Only the URI, title and media ID come from the description, and the artist is fixed. The
        // adapter plays this metadata, not the queue item.
        val metadata: MediaMetadataCompat = MediaMetadataCompat.Builder().apply {
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,"${description.mediaUri}")
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, "${description.title}")
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,mediaId)
            putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Majority Report")
        }.build()
        mPreparedMedia = metadata
        mSession.run {
            setMetadata(metadata)
            // The session is activated on prepare, and onStop deactivates it.
            if (!isActive) {
                isActive = true
            }
        }
    }

    private val isReadyToPlay: Boolean
        get() = mPlaylist.isNotEmpty()

    override fun onPlay() {
        if (!isReadyToPlay) {
            // Nothing to play.
            return
        }
        if (mPreparedMedia == null) {
            onPrepare()
        }
        mPlayback.playFromMedia(mPreparedMedia)
    }

    override fun onPause() {
        mPlayback.pause()
    }

    override fun onStop() {
        mPlayback.stop()
        mSession.isActive = false
        // The next play prepares again, which reactivates the session.
        mPreparedMedia = null
    }

    override fun onSkipToNext() {
        // This wraps forward. With size 3, index 2 becomes 0. An empty queue has nothing to skip to.
        if (mPlaylist.isEmpty()) return
        mQueueIndex = ++mQueueIndex % mPlaylist.size
        mPreparedMedia = null
        onPlay()
    }

    override fun onSkipToPrevious() {
        // This wraps backward. With size 3, index 0 becomes 3 and then 2 after the decrement,
        // while index 2 becomes 1.
        mQueueIndex = if (mQueueIndex > 0) mQueueIndex else mPlaylist.size
        mQueueIndex--
        mPreparedMedia = null
        onPlay()
    }

    override fun onSeekTo(pos: Long) {
        mPlayback.seekTo(pos)
    }

    override fun onCustomAction(action: String, extras: Bundle) {
        // Action names match without regard to case. A speed request reads rate (default 1.0) and
        // applies the cursor only when it is above 0.
        if (action.equals("playbackspeed", ignoreCase = true)) {
            rate = extras.getDouble("rate", 1.0)
            mPlayback.setPlaybackSpeed(rate.toFloat())
            val cursor = extras.getInt("cursor", 0)
            if (cursor > 0) {
                mPlayback.setPlaybackCursor(cursor)
            }
        }
        if (action.equals("liveposition", ignoreCase = true)) {
            mPlayback.triggerPlayingStateUpdate()
        }
    }

    /**
     * Assigns the constructor arguments to the two properties declared above without initializers.
     */
    init {
        mSession = mediaSession
        mPlayback = mediaPlayerAdapter
    }
}
