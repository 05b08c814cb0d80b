/*
 * Renders the account membership page: a header with a back button and title, then, if a
 * membership is given, a status badge, the plan name and price line, the join date and the account
 * action buttons. MembershipScreen lays out the page and hands the badge to membershipStatus and
 * the text to membershipInterval and membershipSince. Cancel and delete each set a remembered flag
 * that shows an AlertDialog, and only the dialog's Yes button calls the caller's callback. Back
 * and Logout call their callbacks directly. A null membership leaves only the header on screen.
 */
package com.ixtarex.majorityreport.ui.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixtarex.majorityreport.TrackedScreen
import com.ixtarex.majorityreport.models.Membership
import com.ixtarex.majorityreport.ui.theme.mrScheme1
import com.ixtarex.majorityreport.ui.theme.mrScheme2

import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale

@Composable
fun MembershipScreen(
    membership: Membership?,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onCancelMembership: () -> Unit,
    onDeleteAccount: () -> Unit
) {
    TrackedScreen("MemberScreen")
    Column {
        // A Box stacks its children, so the icon stays at the default top-start position while the
        // title is centered across the full width on its own.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
            }
            Text(
                text = "My Membership",
                modifier = Modifier.align(Alignment.Center),
                fontWeight = FontWeight.Bold
            )
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Everything below, including the Logout button, is drawn only for a non-null
            // membership.
            membership?.let { mem ->
                membershipStatus(mem)
                Column(
                    modifier = Modifier
                        .padding(16.dp),
                ) {
                    Text(
                        text = mem.plan.name,
                        fontWeight = FontWeight.Bold
                    )
                    Text(membershipInterval(mem))
                }
                Row {
                    Text("Member since: ")
                    Text(membershipSince(mem))
                }
                // The weighted Spacer takes the column's leftover height, which pushes the action
                // buttons below it toward the bottom.
                Spacer(modifier = Modifier.weight(1f))

                // Cancel membership (only if not already cancelled)
                if (mem.cancelled_at == null || mem.cancelled_at == 0L) {
                    // Because this flag is remembered inside the branch, it is dropped when
                    // cancelled_at becomes set and the branch leaves composition. A dialog that is
                    // still open closes at that point.
                    var cancelDialog by remember { mutableStateOf(false) }
                    if (cancelDialog) {
                        // Only Yes calls onCancelMembership, before the dialog closes. No, a tap
                        // outside or the back gesture only clear the flag.
                        AlertDialog(
                            onDismissRequest = { cancelDialog = false },
                            confirmButton = {
                                Button(onClick = {
                                    onCancelMembership()
                                    cancelDialog = false
                                }) { Text("Yes") }
                            },
                            dismissButton = {
                                Button(onClick = { cancelDialog = false }) { Text("No") }
                            },
                            title = { Text("Cancel Membership") },
                            text = { Text("Are you sure you want to cancel your membership?") }
                        )
                    }
                    Button(
                        onClick = { cancelDialog = true },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = mrScheme1,
                            contentColor = Color.White
                        ),
                        modifier = Modifier
                            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 8.dp)
                            .height(48.dp)
                            .fillMaxWidth(),
                    ) { Text("Cancel Membership") }
                }

                // Delete account
                var deleteDialog by remember { mutableStateOf(false) }
                // This mirrors the cancel dialog but sits outside the cancelled check, so Delete
                // Account stays available after the membership is cancelled.
                if (deleteDialog) {
                    AlertDialog(
                        onDismissRequest = { deleteDialog = false },
                        confirmButton = {
                            Button(onClick = {
                                onDeleteAccount()
                                deleteDialog = false
                            }) { Text("Yes") }
                        },
                        dismissButton = {
                            Button(onClick = { deleteDialog = false }) { Text("No") }
                        },
                        title = { Text("Delete Account") },
                        text = { Text("Are you sure you want to delete your account?") }
                    )
                }
                // Pressing the button only opens the confirmation dialog. onDeleteAccount runs
                // from the dialog's Yes button.
                Button(
                    onClick = { deleteDialog = true },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = mrScheme1,
                        contentColor = Color.White
                    ),
                    modifier = Modifier
                        .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 8.dp)
                        .height(48.dp)
                        .fillMaxWidth(),
                ) { Text("Delete Account") }

                // Logout needs no confirmation and keeps the default button colors, unlike the two
                // buttons above.
                Button(onClick = onLogout, modifier = Modifier.padding(16.dp)) { Text("Logout") }
            }
        }
    }
}

/**
 * Picks one badge by checking the fields in a fixed order: a cancelled_at that is neither null nor
 * 0 gives CANCELLED ahead of any expiry, then a non-zero expires_at gives EXPIRED, and otherwise
 * ACTIVE. expires_at is not compared with the current time, so any non-zero value shows EXPIRED.
 * For example, cancelled_at = 0 with a non-zero expires_at gives EXPIRED. Only ACTIVE uses
 * mrScheme2 for its background.
 */
@Composable
fun membershipStatus(membership: Membership) {
    if (membership.cancelled_at != null && membership.cancelled_at != 0L) {
        Box(
            modifier = Modifier
                .background(mrScheme1, RoundedCornerShape(8.dp))
        ) {
            Text(
                text = "CANCELLED",
                modifier = Modifier.padding(8.dp),
                color = Color.White,
                fontWeight = FontWeight.ExtraBold
            )
        }
    } else if (membership.expires_at != null && membership.expires_at != 0L) {
        Box(
            modifier = Modifier
                .background(mrScheme1, RoundedCornerShape(8.dp))
        ) {
            Text(
                text = "EXPIRED",
                modifier = Modifier.padding(8.dp),
                color = Color.White,
                fontWeight = FontWeight.ExtraBold
            )
        }
    } else {
        Box(
            modifier = Modifier
                .background(mrScheme2, RoundedCornerShape(8.dp))
        ) {
            Text(
                text = "ACTIVE",
                modifier = Modifier.padding(8.dp),
                color = Color.White,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}

/**
 * Formats the amount as US dollars whatever the device locale and lowercases the interval. For
 * example, amount 5 with interval "Month" gives "$5.00 per month".
 */
fun membershipInterval(membership: Membership): String {
    val format = NumberFormat.getCurrencyInstance(Locale.US)
    return "${format.format(membership.plan.amount)} per ${membership.plan.interval.lowercase()}"
}

/**
 * Turns the seconds value into the milliseconds that Date expects. For example, created_at = 86400
 * becomes 86,400,000 ms, one day after the epoch.
 */
fun membershipSince(membership: Membership): String {
    // created_at is in seconds
    val date = Date(membership.created_at * 1000)
    // Uses the default locale and time zone in MEDIUM style, so the shown date changes with device
    // settings and has no time part.
    val formatter = DateFormat.getDateInstance(DateFormat.MEDIUM)
    return formatter.format(date)
}
