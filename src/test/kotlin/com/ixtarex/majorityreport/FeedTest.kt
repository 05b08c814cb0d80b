/*
 * UI tests of the home feed, all against the server that AppTest runs. FeedTest covers listing,
 * refresh, search, a failing save and the menu. SavedFeedTest points the feed at a missing path
 * and pre-writes episodes.json, so only saved data can appear. GermanFeedTest sets a German
 * default locale and checks that lengths and a member episode still load after login. The setup
 * lambdas passed to AppTest change the server and files before the app starts.
 */
package com.ixtarex.majorityreport

import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.google.gson.Gson
import com.ixtarex.majorityreport.data.episodes.impl.PUBLIC_FEED_URL
import com.ixtarex.majorityreport.stubs.StandInServer
import java.io.File
import java.util.Date
import java.util.Locale
import java.text.DateFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FeedTest : AppTest() {
    /**
     * Counts requests for the feed path, so a refresh shows up as a rising count.
     */
    private fun feedRequests() = server.requests.count { it.path == "/feed.rss" }

    @Test
    fun homeListsTheFeedAndOpensAnEpisode() {
        compose.onNodeWithContentDescription("Menu button").assertExists()
        compose.onNodeWithText("Become Member").assertExists()
        waitForText("Tuesday Show")
        val date = DateFormat.getDateInstance(DateFormat.SHORT).format(sampleEpisodes()[0].date)
        // The row text joins the short date and the length with a middle dot.
        compose.onNodeWithText("$date · 1h 5m").assertExists()
        compose.onNodeWithText("Monday Show").assertExists()

        compose.onNodeWithText("Tuesday Show").performClick()
        waitForText("1h 5m")
        compose.onNodeWithContentDescription("back").assertExists()
    }

    @Test
    fun pullToRefreshFetchesAgain() {
        waitForText("Tuesday Show")
        val before = feedRequests()
        // Swipes 1500 pixels down from the top of a row to trigger pull to refresh.
        compose.onNodeWithText("Monday Show").performTouchInput { swipeDown(startY = top, endY = top + 1500f) }
        // Passes once at least one more feed request arrives within 10 seconds.
        compose.waitUntil(10_000) { feedRequests() > before }
    }

    @Test
    fun searchFiltersTheLoadedListAnyCaseAndEmptyingBringsItBack() {
        waitForText("Tuesday Show")
        // Uppercase input still leaves Monday Show, which shows that matching ignores case.
        compose.onNode(hasSetTextAction()).performTextInput("TRAINS")
        waitForText("Tuesday Show", present = false)
        compose.onNodeWithText("Monday Show").assertExists()
        compose.onNode(hasSetTextAction()).performTextClearance()
        waitForText("Tuesday Show")
    }

    @Test
    fun clearingTheBoxWhileASearchRunsKeepsTheWholeList() {
        waitForText("Tuesday Show")
        compose.onNode(hasSetTextAction()).performTextInput("trains")
        // The search starts after 2 s, and its result waits for the main thread, which is cleared
        // first.
        val home = compose.activity.homeViewModel
        // Polls until the scheduled search is no longer pending, then waits 200 ms so the search
        // is running when the box is cleared.
        while (home.scheduledFuture != null) Thread.sleep(20)
        Thread.sleep(200)
        // Called on the view model directly, from the test thread.
        home.onSearchValueChange("")
        compose.waitForIdle()
        // The late search result must not replace the full list.
        compose.onNodeWithText("Tuesday Show").assertExists()
    }

    @Test
    fun aListThatCannotBeSavedIsStillShown() {
        waitForText("Tuesday Show")
        // A directory in place of episodes.json makes saving the list fail.
        File(podcasts, "episodes.json").apply { delete(); mkdir() }
        server.episodes += StandInServer.FeedEpisode("mr-3", "Wednesday Show", "<p>More calls.</p>", Date(1_796_100_000_000L), "50:00")
        // Refresh is called directly instead of through a swipe.
        compose.activity.homeViewModel.refreshEpisodes()
        // The new episode appears even though the save failed.
        waitForText("Wednesday Show")
    }

    @Test
    fun menuShowsLinksThatOpenTheirUrlAndHidesAgain() {
        waitForText("Tuesday Show")
        // The menu button toggles: the first press shows the links and the second hides them.
        compose.onNodeWithContentDescription("Menu button").performClick()
        waitForText("Discord")
        compose.onNodeWithText("Discord").performClick()
        // Clicking a link starts a view intent for its URL.
        val intent = nextStartedActivity()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://discord.gg/podcast", intent.dataString)
        compose.onNodeWithContentDescription("Menu button").performClick()
        waitForText("Discord", present = false)
        waitForText("Tuesday Show")
    }
}

@RunWith(RobolectricTestRunner::class)
class SavedFeedTest : AppTest({
    // The feed fails, so only the saved list can fill the screen.
    PUBLIC_FEED_URL = url("/missing.rss")
    /**
     * The saved list goes where the app reads it, in the podcasts folder of external files.
     */
    val dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PODCASTS)
    File(dir, "episodes.json").writeText(Gson().toJson(sampleEpisodes().map {
        // Saved titles get a prefix and a length of 60 seconds, so anything shown can only come
        // from the file.
        com.ixtarex.majorityreport.models.Episode(it.guid, "Saved ${it.title}", it.description, it.date, 60, "http://saved/${it.guid}", "audio/mpeg")
    }))
}) {
    @Test
    fun savedEpisodesShowAtStart() {
        waitForText("Saved Tuesday Show")
        // Confirms that the failing feed was still requested before the saved list was shown.
        assertTrue(server.requests.any { it.path == "/missing.rss" })
    }
}

@RunWith(RobolectricTestRunner::class)
class GermanFeedTest : AppTest({
    /**
     * Set before the app starts, so all parsing and formatting runs under the German locale.
     */
    Locale.setDefault(Locale.GERMANY)
    /**
     * The length is given as plain seconds. 3723 s is 3600 + 123, which is expected as 1h 2m with
     * the last 3 s dropped.
     */
    episodes += StandInServer.FeedEpisode("mr-1", "Monday Show", "<p>Calls about trains.</p>", Date(1_795_900_000_000L), "3723")
    /**
     * A member whose feed holds one episode of 1800 seconds, expected to read 30m after login.
     */
    member = StandInServer.Member("Monthly", 5f, "Month", 1_700_000_000L, listOf(
        StandInServer.FeedEpisode("m-1", "Members Q and A", "<p>Questions from members.</p>", Date(1_796_050_000_000L), "1800"),
    ))
}) {
    @Test
    fun englishDatesAndPlainSecondsLoadInAnotherLanguage() {
        waitForText("Monday Show")
        // A substring match, because the row also carries the date.
        compose.onNodeWithText("1h 2m", substring = true).assertExists()
        login()
        waitForText("Members Q and A")
        compose.onNodeWithText("30m", substring = true).assertExists()
    }
}
