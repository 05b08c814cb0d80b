/*
 * Builds the media-style notification that the playback service shows for the current track. Each
 * update calls getNotification with the session's metadata, playback state and token, and the
 * state decides whether the single action is Pause or Play. On Android O and later, the
 * notification channel is created the first time it is needed, before the builder is made. Tapping
 * the notification reopens MainActivity, while swiping it away or pressing its cancel button fires
 * a media button intent for ACTION_STOP. Constructing the manager clears any notifications this
 * app has already posted.
 */
package com.ixtarex.majorityreport.audio.service.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat as MediaNotificationCompat
import androidx.media.session.MediaButtonReceiver

import com.ixtarex.majorityreport.MainActivity
import com.ixtarex.majorityreport.R
import com.ixtarex.majorityreport.audio.service.MediaPlaybackService

/**
 * Top-level, so code outside this class can post or update the notification under the same id.
 */
val NOTIFICATION_ID = 413

class MediaNotificationManager(service: MediaPlaybackService) {

    private val TAG = "MediaNotificationManager"

    private var mService: MediaPlaybackService = service

    private val CHANNEL_ID = "com.majorityreport.channel"

    /**
     * The cast throws if the service returns no manager, so after construction succeeds this holds
     * a value, which the !! calls in createChannel rely on.
     */
    private var mNotificationManager: NotificationManager? =
        mService.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Play and Pause are built once and reused. buildNotification adds exactly one of them to each
     * notification, and each fires a media button intent for its PlaybackStateCompat action.
     */
    private var mPlayAction: NotificationCompat.Action = NotificationCompat.Action(
        R.drawable.play_arrow_fill1_wght400_grad0_opsz48,
        "Play",
        MediaButtonReceiver.buildMediaButtonPendingIntent(
            mService, PlaybackStateCompat.ACTION_PLAY
        )
    )

    private var mPauseAction: NotificationCompat.Action = NotificationCompat.Action(
        R.drawable.pause_fill1_wght400_grad0_opsz48,
        "Pause",
        MediaButtonReceiver.buildMediaButtonPendingIntent(
            mService, PlaybackStateCompat.ACTION_PAUSE
        )
    )

    private var mNextAction: NotificationCompat.Action = NotificationCompat.Action(
        android.R.drawable.ic_media_next,
        "Next",
        MediaButtonReceiver.buildMediaButtonPendingIntent(
            mService, PlaybackStateCompat.ACTION_SKIP_TO_NEXT
        )
    )

    private var mPrevAction: NotificationCompat.Action = NotificationCompat.Action(
        android.R.drawable.ic_media_previous,
        "Previous",
        MediaButtonReceiver.buildMediaButtonPendingIntent(
            mService, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        )
    )

    init {
        // Removes every notification this app has posted, so one left from an earlier service run
        // is gone before a new one is built.
        mNotificationManager?.cancelAll()
    }

    fun onDestroy() {
        Log.d(TAG, "onDestroy: ")
    }

    fun getNotificationManager(): NotificationManager? {
        return mNotificationManager
    }

    /**
     * Builds a fresh Notification from the given snapshot on every call and caches nothing. Only
     * STATE_PLAYING counts as playing, so STATE_BUFFERING or STATE_PAUSED, for example, gets the
     * Play action.
     */
    fun getNotification(
        metadata: MediaMetadataCompat,
        state: PlaybackStateCompat,
        token: MediaSessionCompat.Token
    ): Notification {
        val isPlaying = state.state == PlaybackStateCompat.STATE_PLAYING
        val description = metadata.getDescription()

        val builder =
            buildNotification(state, token, isPlaying, description)

        return builder.build()
    }

    private fun buildNotification(
        state: PlaybackStateCompat,
        token: MediaSessionCompat.Token,
        isPlaying: Boolean,
        description: MediaDescriptionCompat
    ): NotificationCompat.Builder {

        // NotificationChannel exists only from API 26, so older devices skip this step and the
        // builder ignores the channel id there.
        if (isAndroidOOrHigher()) {
            createChannel()
        }

        val builder = NotificationCompat.Builder(mService, CHANNEL_ID)
        // The compact view shows action index 0, which is the one play/pause action added below.
        // The cancel button and the delete intent from swiping away both send ACTION_STOP. Public
        // visibility shows the title and subtitle on the lock screen.
        builder
            .setStyle(
                MediaNotificationCompat
                    .MediaStyle()
                    .setMediaSession(token)
                    .setShowActionsInCompactView(0)
                    .setShowCancelButton(true)
                    .setCancelButtonIntent(
                        MediaButtonReceiver.buildMediaButtonPendingIntent(
                            mService, PlaybackStateCompat.ACTION_STOP
                        )
                    )
            )
            .setSmallIcon(R.drawable.ic_logo)
            .setContentIntent(createContentIntent())
            .setContentTitle(description.title)
            .setContentText(description.subtitle)
            .setDeleteIntent(
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    mService,
                    PlaybackStateCompat.ACTION_STOP
                )
            )
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // It is added alone and last, so it is the index 0 that the compact view refers to.
        builder.addAction(if (isPlaying) mPauseAction else mPlayAction)

        return builder
    }

    private fun createChannel() {
        // The check means the channel is registered once, not on every notification update.
        if (mNotificationManager!!.getNotificationChannel(CHANNEL_ID) == null) {
            // The user-visible name of the channel.
            val name: CharSequence = "MediaSession"
            // The user-visible description of the channel.
            val description = "MediaSession and MediaPlayer"
            // Low importance posts the notification without sound.
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(CHANNEL_ID, name, importance)

            // Configure the notification channel.
            mChannel.description = description
            mChannel.enableLights(true)
            // Set the notification LED blinking color on devices that support this feature.
            mChannel.lightColor = Color.RED
            mChannel.enableVibration(true)
            mChannel.vibrationPattern = longArrayOf(
                100, 200, 300, 400, 500, 400, 300, 200, 400
            )
            mNotificationManager!!.createNotificationChannel(mChannel)
            Log.d(TAG, "createChannel: New channel created")
        }
    }

    private fun createContentIntent(): PendingIntent {
        val openUI = Intent(mService, MainActivity::class.java)
        // SINGLE_TOP reuses MainActivity if it is already on top instead of stacking another copy.
        openUI.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        // CANCEL_CURRENT replaces any earlier pending intent with the same request code each time
        // a notification is built, and IMMUTABLE keeps receivers from altering the intent.
        return PendingIntent.getActivity(
            mService, REQUEST_CODE, openUI,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * It is declared after createContentIntent, but that method runs only after construction, so
     * the value 501 is already set when it is read.
     */
    private val REQUEST_CODE = 501
    private fun isAndroidOOrHigher(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }
}
