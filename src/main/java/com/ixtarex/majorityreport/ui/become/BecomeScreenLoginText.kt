/*
 * Bold "Login with Email" label, declared on RowScope so it can only be called inside a Row-like
 * layout.
 */
package com.ixtarex.majorityreport.ui.become

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.BecomeScreenLoginText() {
    // No style is given, so size and colour come from the surrounding text defaults.
    Text(
        text = "Login with Email",
        fontWeight = FontWeight.Bold
    )
}
