/*
 * Callback for a player adapter: subclasses handle state changes, and the completion hook does
 * nothing.
 */
package com.ixtarex.majorityreport.audio.service.player

import android.support.v4.media.session.PlaybackStateCompat

abstract class PlaybackInfoListener {
    abstract fun onPlaybackStateChange(state: PlaybackStateCompat?)
    fun onPlaybackCompleted() {
    }
}
