/*
 * Carries out the service-state changes that the playback listener asks for: playing calls
 * moveServiceToStartedState, paused calls updateNotificationForPause, and stopped calls
 * moveServiceOutOfStartedState. The mServiceInStartedState flag lets startForegroundService run
 * once per playing period until a stop resets it. Every notification is posted under
 * NOTIFICATION_ID, so each one replaces the last.
 */
package com.ixtarex.majorityreport.audio.service

import android.app.Notification
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import com.ixtarex.majorityreport.audio.service.notifications.MediaNotificationManager
import com.ixtarex.majorityreport.audio.service.notifications.NOTIFICATION_ID
import com.ixtarex.majorityreport.audio.service.player.MediaPlayerAdapter

/**
 * Moves the playback service in and out of the foreground and keeps
 * its media notification in step with the playback state.
 */

class ServiceManager(
    val mService: MediaBrowserServiceCompat,
    var mMediaNotificationManager: MediaNotificationManager,
    var mPlayback: MediaPlayerAdapter,
    var mSessionToken: MediaSessionCompat.Token
) {
    /**
     * This is true from the first playing state until a stop. A pause leaves it set, so resuming
     * skips startForegroundService.
     */
    var mServiceInStartedState = false
    /**
     * Starts the service in the foreground and shows the playback notification.
     */
    fun moveServiceToStartedState(state: PlaybackStateCompat) {
        val notification: Notification? = mMediaNotificationManager.getNotification(
            mPlayback.getCurrentMedia()!!, state, mSessionToken
        )
        if (!mServiceInStartedState) {
            // Starting the service makes it outlive client unbinding until stopSelf. Android
            // expects startForeground to follow promptly, as it does below.
            ContextCompat.startForegroundService(
                mService,
                Intent(mService, MediaPlaybackService::class.java)
            )
            mServiceInStartedState = true
        }
        if (notification != null) {
            // From Android Q on, the foreground type is passed explicitly as media playback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mService.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                mService.startForeground(NOTIFICATION_ID, notification)
            }
        }
    }

    fun updateNotificationForPause(state: PlaybackStateCompat) {
        // false keeps the notification on screen as the service leaves the foreground, so the
        // paused notification replaces it in place.
        mService.stopForeground(false)
        val notification: Notification? = mMediaNotificationManager.getNotification(
            mPlayback.getCurrentMedia()!!, state, mSessionToken
        )
        mMediaNotificationManager.getNotificationManager()
            ?.notify(NOTIFICATION_ID, notification)
    }

    fun moveServiceOutOfStartedState(state: PlaybackStateCompat) {
        // true removes the notification. Resetting the flag after stopSelf lets the next play
        // start the service again.
        mService.stopForeground(true)
        mService.stopSelf()
        mServiceInStartedState = false
    }
}
