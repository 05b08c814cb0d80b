/*
 * Drives the live screen of MainActivity against a StandInServer seeded with the sample episodes
 * and live = true. openLive reaches the screen from the home screen's Listen Live button and waits
 * for its Call button, so both tests start from the same place. One test checks that the stream
 * reaches STATE_PLAYING through the player's Live state. The other follows the Call button through
 * the runtime permission request to the dial intent.
 */
package com.ixtarex.majorityreport

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.session.PlaybackState
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixtarex.majorityreport.audio.PlayerUiState
import com.ixtarex.majorityreport.ui.live.LIVE_CALL_NUMBER
import com.ixtarex.majorityreport.ui.live.LIVE_URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LiveTest : AppTest({ episodes += sampleEpisodes(); live = true }) {
    private fun openLive() {
        waitForText("Listen Live")
        compose.onNodeWithText("Listen Live").performClick()
        waitForText("Call")
    }

    @Test
    fun listenLiveOpensTheLiveScreenWhoseButtonPlaysTheStream() {
        // Registers the live URL with ShadowMediaPlayer so the shadow player can prepare it, with
        // zero preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE_URL), ShadowMediaPlayer.MediaInfo(3_600_000, 0))
        openLive()
        // Only the clickable LIVE node is pressed, since onNodeWithText would need the text to
        // appear on a single node.
        compose.onAllNodesWithText("LIVE").filter(hasClickAction()).onFirst().performClick()
        val player = compose.activity.appViewModel.appContainer.player
        waitFor {
            (player.uiState.value as? PlayerUiState.Live)?.playbackState == PlaybackState.STATE_PLAYING
        }
    }

    @Test
    fun callAsksForThePermissionAndCallsWhenGranted() {
        openLive()
        compose.onNodeWithText("Call").performClick()
        val activity = shadowOf(compose.activity)
        val request = activity.lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CALL_PHONE), request.requestedPermissions)
        // Robolectric records the permission request as a started activity, so it is consumed here
        // and the next started activity is the call.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStartedActivity()!!.action)

        activity.grantPermissions(Manifest.permission.CALL_PHONE)
        // The result is delivered by hand after granting; only then does the activity start the
        // call.
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        val intent = nextStartedActivity()!!
        assertEquals(Intent.ACTION_CALL, intent.action)
        assertEquals("tel:$LIVE_CALL_NUMBER", intent.dataString)
    }
}
