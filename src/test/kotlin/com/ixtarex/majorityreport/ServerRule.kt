package com.ixtarex.majorityreport

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.ixtarex.majorityreport.audio.service.MediaPlaybackService
import com.ixtarex.majorityreport.stubs.StandInServer
import com.ixtarex.majorityreport.stubs.bindPlaybackService
import java.util.Date
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in server with the given data, points the app at it and binds the playback
 * service, before the activity starts.
 */
class ServerRule(private val setUp: StandInServer.() -> Unit = { episodes += sampleEpisodes() }) : ExternalResource() {
    lateinit var server: StandInServer
    lateinit var playbackService: MediaPlaybackService

    override fun before() {
        server = StandInServer()
        server.pointAppHere()
        server.setUp()
        playbackService = bindPlaybackService()
    }

    override fun after() = server.shutdown()
}

fun sampleEpisodes() = listOf(
    StandInServer.FeedEpisode("mr-2", "Tuesday Show", "<p>Read <a href=\"https://example.org/notes\">the notes</a>.</p>", Date(1_796_000_000_000L), "1:05:00"),
    StandInServer.FeedEpisode("mr-1", "Monday Show", "<p>Calls about trains.</p>", Date(1_795_900_000_000L), "45:10"),
)

/**
 * MainActivity launched against the stand-in server.
 */
abstract class AppTest(setUp: StandInServer.() -> Unit = { episodes += sampleEpisodes() }) {
    @get:Rule(order = 0)
    val serverRule = ServerRule(setUp)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    val server get() = serverRule.server

    fun waitForText(text: String, present: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * Unlike waitUntil, idles the main looper between checks, for state that background threads
     * post to it.
     */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Condition still not satisfied after 10 s" }
            Thread.sleep(20)
        }
    }

    fun nextStartedActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}
