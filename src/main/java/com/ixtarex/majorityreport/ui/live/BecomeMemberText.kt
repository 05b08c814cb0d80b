/*
 * Supplies a bold, title-sized label that must be run as content inside a RowScope.
 */
package com.ixtarex.majorityreport.ui.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The titleLarge style is read from the enclosing MaterialTheme each time it composes.
 */
public val becomeMemberText: @Composable RowScope.() -> Unit = {
    Text("Become a Member", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
}
