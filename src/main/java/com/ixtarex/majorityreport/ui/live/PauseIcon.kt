package com.ixtarex.majorityreport.ui.live

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtarex.majorityreport.ui.theme.mrScheme2

/** Pause icon. */
public val pauseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Pause,
        contentDescription = "Pause",
        modifier = Modifier.size(48.dp),
        tint = mrScheme2,
    )
}
