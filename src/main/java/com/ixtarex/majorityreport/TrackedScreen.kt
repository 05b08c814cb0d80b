/*
 * Sends one screen event for each name that is shown.
 */
package com.ixtarex.majorityreport

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import io.lastcrash.sdk.LastCrash

/**
 * Records the screen as a LastCrash custom event each time it enters the composition.
 */
@Composable
fun TrackedScreen(name: String) {
    // Keyed on name, so a recomposition with the same name sends nothing, while a new name sends
    // again.
    LaunchedEffect(name) {
        LastCrash.event("screen", name)
    }
}
