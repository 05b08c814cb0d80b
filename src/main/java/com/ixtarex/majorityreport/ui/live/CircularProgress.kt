package com.ixtarex.majorityreport.ui.live

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtarex.majorityreport.ui.theme.mrScheme2

/** Loading spinner, shifted slightly to sit centered where the play/pause icon is. */
public val circularProgress: @Composable () -> Unit = {
    CircularProgressIndicator(
        modifier = Modifier
            .size(36.dp)
            .offset(3.dp, 3.dp),
        color = mrScheme2,
    )
}
