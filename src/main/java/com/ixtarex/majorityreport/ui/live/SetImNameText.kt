/*
 * Supplies a centered, full-width label for setting the IM name.
 */
package com.ixtarex.majorityreport.ui.live

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/**
 * Laid out like sendMessageText: the full width lets TextAlign.Center take effect.
 */
public val setImNameText: @Composable () -> Unit = {
    Text(
        text = "Set IM name",
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
    )
}
