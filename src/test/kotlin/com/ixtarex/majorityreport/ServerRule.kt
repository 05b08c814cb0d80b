/*
 * Holds the shared test setup. ServerRule starts a StandInServer, points the app at it, applies
 * the per-test setUp and binds the playback service. AppTest places that rule ahead of the compose
 * rule, so all of this is in place when MainActivity launches. AppTest's helpers poll the UI with
 * a 10 s limit, walk the view tree, and log in by replaying the authorize redirect into the login
 * web view. withMember and sampleEpisodes give the tests their data.
 */
package com.ixtarex.majorityreport

import android.content.Intent
import android.os.Environment
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixtarex.majorityreport.ui.login.authorizeUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import androidx.compose.ui.test.hasContentDescription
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
        // A new server for each test, so data changed by one test does not carry into the next.
        server = StandInServer()
        server.pointAppHere()
        // setUp runs before the service is bound and before the activity starts, so the data and
        // preferences it writes are there at launch.
        server.setUp()
        playbackService = bindPlaybackService()
    }

    /**
     * The service lives on after its test: a player it left playing would go on reporting, and
     * posting its notification, into later tests.
     */
    override fun after() {
        val session = MediaControllerCompat(playbackService, playbackService.sessionToken!!)
        // Only a session that is playing is stopped.
        if (session.playbackState?.state == PlaybackStateCompat.STATE_PLAYING) {
            session.transportControls.stop()
            val deadline = System.currentTimeMillis() + 10_000
            // Polls every 20 ms for up to 10 s until the stop takes effect, then goes on either
            // way.
            while (session.playbackState.state == PlaybackStateCompat.STATE_PLAYING && System.currentTimeMillis() < deadline) Thread.sleep(20)
        }
        server.shutdown()
    }
}

fun StandInServer.withMember() {
    episodes += sampleEpisodes()
    // A Monthly plan at 5f per Month with its own two-episode feed; the public sample episodes are
    // added as well.
    member = StandInServer.Member("Monthly", 5f, "Month", 1_700_000_000L, listOf(
        StandInServer.FeedEpisode("m-2", "Members Bonus Hour", "<p>Extra calls.</p>", Date(1_796_100_000_000L), "59:00"),
        StandInServer.FeedEpisode("m-1", "Members Q and A", "<p>Questions from members.</p>", Date(1_796_050_000_000L), "30:00"),
    ))
}

/**
 * Tuesday Show is mr-2 and Monday Show is mr-1; the tests register media at /audio/<id>.mp3 with
 * durations that match 1:05:00 and 45:10.
 */
fun sampleEpisodes() = listOf(
    StandInServer.FeedEpisode("mr-2", "Tuesday Show", "<p>Read <a href=\"https://example.org/notes\">the notes</a>.</p>", Date(1_796_000_000_000L), "1:05:00"),
    StandInServer.FeedEpisode("mr-1", "Monday Show", "<p>Calls about trains.</p>", Date(1_795_900_000_000L), "45:10"),
)

/**
 * MainActivity launched against the stand-in server.
 */
abstract class AppTest(setUp: StandInServer.() -> Unit = { episodes += sampleEpisodes() }) {
    // order 0 makes the server rule wrap the compose rule, so its before runs ahead of the
    // activity launch and its after runs once the activity is closed.
    @get:Rule(order = 0)
    val serverRule = ServerRule(setUp)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    val server get() = serverRule.server

    // The app's external podcasts folder, where playback.json and downloaded files are written.
    val podcasts get() = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PODCASTS)

    fun waitForText(text: String, present: Boolean = true) = compose.waitUntil(10_000) {
        // With present = false it waits for the text to be gone.
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    fun waitForDescription(description: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()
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
            // check throws IllegalStateException once 10 s pass without the condition holding.
            check(System.currentTimeMillis() < deadline) { "Condition still not satisfied after 10 s" }
            Thread.sleep(20)
        }
    }

    // Returns the view and all its descendants, depth first, starting from the window's decor
    // view.
    fun views(view: View = compose.activity.window.decorView): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Logs in as a user does: the login screen's web page goes to the stand-in's authorize, which
     * redirects with a code, and the redirect reaches the screen's LoginWebViewClient.
     */
    fun login() {
        waitForText("Become Member")
        compose.onNodeWithText("Become Member").performClick()
        compose.onNodeWithText("Login with Fans.fm").performClick()
        // The authorize URL is rewritten to http on the server's host and port, keeping its path
        // and query, so the request reaches the StandInServer.
        val page = authorizeUrl(compose.activity.appViewModel.code_challenge).toHttpUrl().newBuilder()
            .scheme("http").host(server.url("/").toHttpUrl().host).port(server.url("/").toHttpUrl().port).build()
        // Redirects are not followed, so the redirect target carrying the code is read from the
        // Location header.
        val response = OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(page).build()).execute()
        // Handing the redirect to the web view client completes login as if the page had navigated
        // there.
        loadInLoginPage(response.header("Location")!!)
        waitForText("My Membership")
    }

    fun loadInLoginPage(url: String) {
        // Waits so that the login screen's WebView is in the view tree; single fails unless
        // exactly one exists.
        compose.waitForIdle()
        val webView = views().filterIsInstance<WebView>().single()
        // shouldOverrideUrlLoading is called on the UI thread, where the client works with the web
        // view.
        compose.runOnUiThread { shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url) }
    }

    // Takes the next intent the application recorded as a started activity, or null when none is
    // left.
    fun nextStartedActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}
