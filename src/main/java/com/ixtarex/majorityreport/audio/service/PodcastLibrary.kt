/*
 * Keeps episode metadata keyed by media ID and serves it to the browser service, either as
 * playable items or as reduced metadata copies. setEpisodes replaces the whole catalog, mediaItems
 * rebuilds a list from it on each read, and getMetadata looks an episode up by ID.
 */
package com.ixtarex.majorityreport.audio.service

import android.content.Context
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import java.util.TreeMap

/**
 * Data source that holds the podcast episode catalog.
 */
class PodcastLibrary {

    /**
     * A TreeMap keeps entries sorted by media ID string, so mediaItems lists episodes in that
     * order.
     */
    private val episodes: MutableMap<String, MediaMetadataCompat> = TreeMap<String,MediaMetadataCompat>()

    val mediaItems: List<MediaItem>
        get() {
            val result: MutableList<MediaItem> = ArrayList()
            for (metadata in episodes.values) {
                // Items are flagged only as playable, not browsable, so clients see one flat level
                // under the root.
                result.add(
                    MediaItem(
                        metadata.description,
                        MediaItem.FLAG_PLAYABLE
                    )
                )
            }
            return result
        }

    fun setEpisodes(mediaMetadataCompats: List<MediaMetadataCompat>) {
        episodes.clear()
        for (mediaMetadataCompat in mediaMetadataCompats) {
            // An entry with a media ID already seen replaces the earlier one.
            episodes[mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)] = mediaMetadataCompat
        }
    }

    fun getMetadata(context: Context?, mediaId: String?): MediaMetadataCompat? {
        // An unknown or null media ID returns null.
        val metadataWithoutBitmap = episodes[mediaId]
        if (metadataWithoutBitmap != null) {
            val metadata: MediaMetadataCompat = MediaMetadataCompat.Builder().apply {
                // Only these five strings and the duration are copied, and any other keys in the
                // stored entry are left out. A missing duration comes through as 0.
                for (key in arrayOf(
                    MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                    MediaMetadataCompat.METADATA_KEY_ALBUM,
                    MediaMetadataCompat.METADATA_KEY_ARTIST,
                    MediaMetadataCompat.METADATA_KEY_TITLE,
                    MediaMetadataCompat.METADATA_KEY_MEDIA_URI
                )) {
                    putString(key,metadataWithoutBitmap.getString(key))
                }
                putLong(MediaMetadataCompat.METADATA_KEY_DURATION,metadataWithoutBitmap.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
            }.build()
            return metadata
        }
        return null
    }

    fun getRoot(): String? {
        return "root"
    }
}
