package com.ixtarex.majorityreport.ui.live

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtarex.majorityreport.ui.theme.mrScheme2

/** Play icon. */
public val playIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.PlayArrow,
        contentDescription = "Play",
        modifier = Modifier.size(48.dp),
        tint = mrScheme2,
    )
}
