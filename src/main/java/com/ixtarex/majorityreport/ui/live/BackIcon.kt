package com.ixtarex.majorityreport.ui.live

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Back icon, tinted with the default content color. */
public val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = "Back",
    )
}
