/*
 * Supplies a bold RowScope label for email login.
 */
package com.ixtarex.majorityreport.ui.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * With no style given, Text falls back to the ambient text style.
 */
public val loginWithEmailText: @Composable RowScope.() -> Unit = {
    Text("Login with Email", fontWeight = FontWeight.Bold)
}
