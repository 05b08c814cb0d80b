/*
 * Draws the filled back-arrow icon, labelled "Back" for accessibility services.
 */
package com.ixtarex.majorityreport.ui.become

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun BecomeScreenBackIcon() {
    // Icon takes no click handler, so any back action must come from whatever wraps it.
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = "Back"
    )
}
