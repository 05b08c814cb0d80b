/*
 * Keeps a media browser connection to the playback service, plus a list of controller callbacks
 * that outlives each connection. onStart connects. onConnected builds the controller and registers
 * every listed callback on it. onStop disconnects and drops the controller, so a later onStart
 * re-registers the same list. Until a connection exists, transportControls is null and setItem
 * does nothing.
 */
package com.ixtarex.majorityreport.audio.client

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import com.ixtarex.majorityreport.audio.service.MediaPlaybackService

/**
 * Media browser client of MediaPlaybackService. Controls are null until the connection is made;
 * callbacks registered before then are attached to the controller once it exists.
 */
class MediaPlaybackClient(private val context: Context) {
    /**
     * Kept across connections. It holds the same callback twice if it is registered twice, and
     * each remove takes out one copy.
     */
    private val callbacks = mutableListOf<MediaControllerCompat.Callback>()
    private var mediaController: MediaControllerCompat? = null

    private val mediaBrowser: MediaBrowserCompat = MediaBrowserCompat(
        context,
        ComponentName(context, MediaPlaybackService::class.java),
        object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() {
                mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).also { controller ->
                    callbacks.forEach { controller.registerCallback(it) }
                }
            }
        },
        null
    )

    val transportControls: MediaControllerCompat.TransportControls?
        get() = mediaController?.transportControls

    fun onStart() {
        // Skips connect when already connected, so calling onStart again on a connected client
        // does nothing.
        if (!mediaBrowser.isConnected) {
            mediaBrowser.connect()
        }
    }

    fun onStop() {
        mediaBrowser.disconnect()
        mediaController = null
    }

    fun registerCallback(callback: MediaControllerCompat.Callback) {
        callbacks.add(callback)
        mediaController?.registerCallback(callback)
    }

    fun unregisterCallback(callback: MediaControllerCompat.Callback) {
        callbacks.remove(callback)
        mediaController?.unregisterCallback(callback)
    }

    fun setItem(metadata: MediaMetadataCompat) {
        // Only the metadata's description is queued. Without a controller the item is discarded.
        mediaController?.addQueueItem(metadata.description)
    }
}
