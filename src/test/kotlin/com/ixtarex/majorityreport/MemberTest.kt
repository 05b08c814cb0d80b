/*
 * Exercises membership against a StandInServer that has a member: login through the login screen's
 * web view, the member feed and its search, the membership screen, cancel, delete, token refresh
 * and push registration. Every test that needs a session calls login first. Checks go both to the
 * server's recorded requests and to the "membership" shared preferences, where the app keeps its
 * token and feed. SavedSessionTest seeds those preferences before launch, and LiveMessagesTest
 * sends chat messages as a member on the live screen.
 */
package com.ixtarex.majorityreport

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.ixtarex.majorityreport.ui.login.CLIENT_ID
import com.ixtarex.majorityreport.ui.login.REDIRECT_URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MemberTest : AppTest({ withMember() }) {
    private val appViewModel get() = compose.activity.appViewModel
    // Read fresh on each use, so assertions see what the app has written to the same preferences
    // file.
    private val preferences get() = compose.activity.getSharedPreferences("membership", Context.MODE_PRIVATE)

    @Test
    fun loginTradesTheCodeKeepsTheMembershipAndShowsTheMemberFeed() {
        login()
        waitForText("Members Bonus Hour")
        // The public episodes are gone once the member feed replaces them.
        waitForText("Tuesday Show", present = false)
        // The stored feed URL is built from the member's feedKey on the server.
        assertEquals(server.url("/member/${server.member!!.feedKey}/feed.rss"), preferences.getString("feed_url", null))
        assertNotNull(preferences.getString("access_token", null))
    }

    @Test
    fun aWrongCodeChangesNothing() {
        waitForText("Become Member")
        compose.onNodeWithText("Become Member").performClick()
        compose.onNodeWithText("Login with Fans.fm").performClick()
        // Hands the redirect straight to the web view client with a code the server does not
        // accept, skipping the authorize step.
        loadInLoginPage("$REDIRECT_URI?code=wrong")
        // Waits until the token exchange has been attempted, so the checks below see the result of
        // its failure and not a state from before it.
        waitFor { server.requests.any { it.path == "/api/v2/token" } }
        compose.onNodeWithText("Login").assertExists()
        assertNull(appViewModel.membership)
        assertNull(preferences.getString("access_token", null))
    }

    @Test
    fun memberSearchAsksTheMemberFeedAndOpensFeedEpisodesAfterwards() {
        login()
        waitForText("Members Bonus Hour")
        // onNode requires the search field to be the only node with a set-text action.
        compose.onNode(hasSetTextAction()).performTextInput("QUESTIONS")
        waitForText("Members Bonus Hour", present = false)
        compose.onNodeWithText("Members Q and A").assertExists()
        // The search is sent to the server as the query parameter.
        assertTrue(server.requests.any { it.requestUrl!!.queryParameter("query") == "QUESTIONS" })
        compose.onNode(hasSetTextAction()).performTextClearance()
        // Clearing the field brings the full member feed back.
        waitForText("Members Bonus Hour")
        compose.onNodeWithText("Members Bonus Hour").performClick()
        // 59m is the feed episode's 59:00 duration as shown on its episode screen.
        waitForText("59m")
    }

    @Test
    fun membershipScreenShowsThePlanAndLogoutKeepsTheImName() {
        login()
        // Set on the view model so the test can show that logout keeps im_name while it removes
        // the token and feed URL.
        appViewModel.setIMName("Sam")
        compose.onNodeWithText("My Membership").performClick()
        compose.onNodeWithText("ACTIVE").assertExists()
        // Built from the member's amount 5f and interval Month set in withMember.
        compose.onNodeWithText("$5.00 per month").assertExists()
        compose.onNodeWithText("Logout").performClick()
        waitForText("Become Member")
        assertNull(preferences.getString("access_token", null))
        assertNull(preferences.getString("feed_url", null))
        assertEquals("Sam", preferences.getString("im_name", null))
    }

    @Test
    fun aCancelledMembershipShowsOnlyCancelled() {
        // Any non-null cancelledAt marks the membership cancelled.
        server.member!!.cancelledAt = 1_790_000_000L
        login()
        compose.onNodeWithText("My Membership").performClick()
        compose.onNodeWithText("CANCELLED").assertExists()
        compose.onNodeWithText("ACTIVE").assertDoesNotExist()
        compose.onNodeWithText("Cancel Membership").assertDoesNotExist()
    }

    @Test
    fun cancelMembershipCallsTheApiAndLogsOut() {
        login()
        compose.onNodeWithText("My Membership").performClick()
        compose.onNodeWithText("Cancel Membership").performClick()
        // Confirming the dialog is what sends the cancel call.
        compose.onNodeWithText("Yes").performClick()
        waitForText("Become Member")
        // The server sets cancelledAt when it receives the cancel.
        assertNotNull(server.member!!.cancelledAt)
        assertNull(preferences.getString("access_token", null))
    }

    @Test
    fun deleteAccountCallsTheApiAndLogsOutButAnErrorKeepsTheSession() {
        login()
        compose.onNodeWithText("My Membership").performClick()
        val member = server.member
        // With no member the server answers the delete with an error, which has to leave the user
        // logged in.
        server.member = null
        compose.onNodeWithText("Delete Account").performClick()
        compose.onNodeWithText("Yes").performClick()
        // Exactly one delete request confirms that the first attempt finished before the checks
        // run.
        waitFor { server.requests.count { it.path == "/api/v2/membership/delete" } == 1 }
        compose.onNodeWithText("Logout").assertExists()
        assertNotNull(preferences.getString("access_token", null))

        server.member = member
        compose.onNodeWithText("Delete Account").performClick()
        compose.onNodeWithText("Yes").performClick()
        waitForText("Become Member")
        // The second delete succeeds and removes the member on the server.
        assertNull(server.member)
    }

    @Test
    fun anExpiredTokenIsRefreshedAndAFailedRefreshLogsOut() {
        login()
        val first = appViewModel.accessToken!!.access_token
        // An expiry of 0 is long past, so the next membership call has to refresh the token first.
        appViewModel.accessToken!!.expires_at = 0
        var refreshed = false
        appViewModel.getMembership({ refreshed = true }, {})
        waitFor { refreshed }
        // The refresh stored a new token in preferences.
        assertTrue(first != preferences.getString("access_token", null))

        appViewModel.accessToken!!.expires_at = 0
        // The server rejects this refresh token, so the failed refresh logs the user out.
        appViewModel.accessToken!!.refresh_token = "revoked"
        appViewModel.getMembership({}, {})
        waitForText("Become Member")
        assertNull(preferences.getString("access_token", null))
    }

    @Test
    fun pushRegistrationSendsTheDeviceTokenAndTheMemberFeed() {
        // Registration happens at launch without any login, so the first device has no feed URL.
        waitFor { server.devices.isNotEmpty() }
        val device = server.devices.single()
        assertEquals("android", device.platform)
        assertEquals(CLIENT_ID, device.clientId)
        assertNull(device.feedUrl)

        login()
        appViewModel.registerNotifications()
        waitFor { server.devices.size == 2 }
        // Registering again keeps the same device token and adds the member feed URL.
        assertEquals(device.token, server.devices[1].token)
        assertEquals(appViewModel.membership!!.feed_url, server.devices[1].feedUrl)
    }
}

/**
 * Seeds a saved token and membership into the membership preferences before the activity starts;
 * the lambda runs in ServerRule.before, which comes ahead of the compose rule. A token_expires_at
 * one hour ahead keeps the token valid, so start-up has to restore the session without a login.
 */
@RunWith(RobolectricTestRunner::class)
class SavedSessionTest : AppTest({
    withMember()
    val member = member!!
    RuntimeEnvironment.getApplication().getSharedPreferences("membership", Context.MODE_PRIVATE).edit()
        .putString("access_token", "saved-access").putString("refresh_token", "saved-refresh")
        .putInt("expires_in", 3600).putLong("token_expires_at", System.currentTimeMillis() / 1000 + 3600)
        .putString("feed_url", url("/member/${member.feedKey}/feed.rss")).putString("feed_key", member.feedKey)
        .putString("user_uuid", member.userUuid).putLong("created_at", member.createdAt)
        .putString("name", member.planName).putFloat("amount", member.amount).putString("interval", member.interval)
        .commit()
}) {
    @Test
    fun aSavedTokenAndMembershipComeBackAtStart() {
        waitForText("My Membership")
        waitForText("Members Bonus Hour")
    }
}

/**
 * Member chat on the live screen: the first entry names the sender, and later entries are sent as
 * messages.
 */
@RunWith(RobolectricTestRunner::class)
class LiveMessagesTest : AppTest({ withMember(); live = true }) {
    private val field get() = compose.onNode(hasSetTextAction())

    @Test
    fun membersNameThemselvesAndSendMessages() {
        login()
        waitForText("Listen Live")
        compose.onNodeWithText("Listen Live").performClick()
        field.performTextInput("Jo e_1!")
        field.performImeAction()
        // The space, underscore and exclamation mark are dropped, so "Jo e_1!" becomes Joe1.
        waitForText("Sending as Joe1")

        field.performTextInput("Hello show")
        field.performImeAction()
        waitFor { server.messages.contains("Joe1" to "Hello show") }
        waitForText("Hello show")
        // A sent message clears the field.
        field.assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))

        // With no member the server refuses the message, which has to leave the text in the field.
        server.member = null
        field.performTextInput("Second")
        field.performImeAction()
        // Two message requests: the one that succeeded and the one that was refused.
        waitFor { server.requests.count { it.path == "/api/v2/message" } == 2 }
        waitFor { compose.onAllNodes(hasSetTextAction() and hasText("Second")).fetchSemanticsNodes().isNotEmpty() }

        // Tapping the sender label goes back to naming, with the name as it was first typed.
        compose.onNodeWithText("Sending as Joe1").performClick()
        waitForText("Sending as Joe1", present = false)
        compose.onNode(hasSetTextAction() and hasText("Jo e_1!")).assertExists()
    }
}
