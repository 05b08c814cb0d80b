/*
 * Renders a membership pitch screen: a back-arrow row sits above a scrolling list that holds a
 * heading, a pitch paragraph and two buttons. The screen keeps no state of its own. The onBack and
 * onLogin callbacks are passed straight through, so the caller decides what each does. Only the
 * join button acts by itself: it builds an ACTION_VIEW intent for a web address and starts it with
 * the context read from LocalContext during composition. Both buttons use the same mrScheme2
 * container color with white content.
 */
package com.ixtarex.majorityreport.ui.become

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.ixtarex.majorityreport.ui.theme.mrScheme2

// ---------------------------------------------------------------------------
// Screen
// ---------------------------------------------------------------------------

@Composable
fun BecomeScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit,
) {
    // ── Back button row ────────────────────────────────────────────────────────

    val context = LocalContext.current

    // The back row sits outside the LazyColumn, so it stays in place while the content below it
    // scrolls.
    Column() {
        // The Box fills the width with 16dp padding on every side, and TopStart pins the arrow to
        // the leading edge (the left in left-to-right layouts).
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // onBack is handed over unchanged as the click handler, so this screen never navigates
            // on its own.
            IconButton(onClick = onBack) {
                // The icon has no visible label, so the "Back" description is what accessibility
                // services announce for it.
                Icon(
                    imageVector = Icons.Default.ArrowBackIosNew,
                    contentDescription = "Back",
                )
            }
        }

        // ── Main content ──────────────────────────────────────────────────────────
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            // All the content is placed in a single item, so the LazyColumn serves only as a
            // scroll container. The heading, body and buttons are composed together as one unit
            // rather than lazily piece by piece.
            item {
                // The text block uses 32dp horizontal padding, twice the 16dp used around the
                // buttons below, so the paragraph is inset further than the buttons.
                Column(
                    modifier = Modifier.padding(horizontal = 32.dp, vertical = 16.dp)
                ) {

                    // Heading
                    Text(
                        text = "Join the Majority Report",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(bottom = 16.dp),
                    )

                    // Body
                    Text(
                        text = "Only you can support an unbought and unbossed voice, beholden to no party insiders and one which will never shill for anyone or anything.\n\n" +
                                "Support independent media today by becoming a Majority Report member for less than 50 cents a show! " +
                                "Not only will you make the Majority Report possible but you\u2019ll get guaranteed access to all Majority Report bonus content, " +
                                "you\u2019ll be able to access the program 5 days a week in all formats commercial free!",
                    )
                }

                // ── Buttons ────────────────────────────────────────────────────────────────

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Join CTA
                    Button(
                        onClick = {
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://membership.example/join"),
                            )
                            ContextCompat.startActivity(context, intent, null)
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = mrScheme2,
                            contentColor = Color.White,
                        ),
                    ) { Text("Become a Member") }

                    // Already a member?
                    Text(
                        text = "Already a member?",
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(top = 16.dp, bottom = 8.dp),
                        textAlign = TextAlign.Center,
                    )

                    // Unlike the join button, which starts an activity itself, this one only calls
                    // onLogin. Its CenterHorizontally alignment repeats the parent Column's
                    // horizontalAlignment, so removing either one alone leaves the button
                    // centered.
                    Button(
                        onClick = onLogin,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = mrScheme2,
                            contentColor = Color.White,
                        ),
                    ) { Text("Login with Fans.fm") }
                }
            }
        }
    }
}
