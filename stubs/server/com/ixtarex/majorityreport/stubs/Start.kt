// The start, with Robolectric as the host: gives the stand-in server a few episodes, launches
// MainActivity against it and prints what the Home screen shows.
package com.ixtarex.majorityreport.stubs

import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.media.MediaBrowserServiceCompat
import com.ixtarex.majorityreport.MainActivity
import com.ixtarex.majorityreport.audio.service.MediaPlaybackService
import java.util.Date
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The device's part of binding: Robolectric binds nothing by itself, so the playback service is
 * created and its binder registered for its component.
 */
fun bindPlaybackService(): MediaPlaybackService {
    val application = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(MediaPlaybackService::class.java).create().get()
    val binder = service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
    shadowOf(application).setComponentNameAndServiceForBindService(
        ComponentName(application, MediaPlaybackService::class.java), binder
    )
    return service
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StandInServer()
        val day = 86_400_000L
        server.episodes += listOf(
            StandInServer.FeedEpisode("mr-3", "Monday: The Week Ahead", "<p>News and calls.</p>", Date(1_796_000_000_000L), "1:05:00"),
            StandInServer.FeedEpisode("mr-2", "Friday: Fun Half", "<p>Listener mail.</p>", Date(1_796_000_000_000L - 3 * day), "58:30"),
            StandInServer.FeedEpisode("mr-1", "Thursday: Interview", "<p>An author visits.</p>", Date(1_796_000_000_000L - 4 * day), "1:12:10"),
        )
        server.pointAppHere()
        bindPlaybackService()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(20_000) {
                compose.onAllNodesWithText(server.episodes[0].title).fetchSemanticsNodes().isNotEmpty()
            }
            println("Home screen:")
            printNode(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        }
        server.shutdown()
    }

    private fun printNode(node: SemanticsNode) {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" }
        if (text != null) println("  $text")
        node.children.forEach { printNode(it) }
    }
}
