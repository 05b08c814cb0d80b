/*
 * Bold titleLarge heading for the Become screen, callable only within a RowScope.
 */
package com.ixtarex.majorityreport.ui.become

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.BecomeScreenTitle() {
    // fontWeight overrides the weight from titleLarge; the other typography values still come from
    // the theme.
    Text(
        text = "Become a Member",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge
    )
}
