/*
 * Drives the become-member flow from home. The first button opens the join screen, whose main
 * button starts a view intent for the join page, and its login button leads to the Login screen.
 */
package com.ixtarex.majorityreport

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BecomeTest : AppTest() {
    @Test
    fun becomeScreenJoinsOnTheWebAndLeadsToLogin() {
        compose.onNodeWithText("Become Member").performClick()
        compose.onNodeWithText("Become a Member").performClick()
        // The !! fails the test if no activity was started.
        val intent = nextStartedActivity()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://membership.example/join", intent.dataString)

        compose.onNodeWithText("Login with Fans.fm").performClick()
        compose.onNodeWithText("Login").assertExists()
    }
}
