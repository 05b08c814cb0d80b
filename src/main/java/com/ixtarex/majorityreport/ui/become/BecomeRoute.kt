/*
 * Route composable that passes onBack and onLogin positionally to BecomeScreen, so their order
 * must match its parameters.
 */
package com.ixtarex.majorityreport.ui.become

import androidx.compose.runtime.Composable

@Composable
fun BecomeRoute(
    onBack: () -> Unit,
    onLogin: () -> Unit
) {
    BecomeScreen(
        onBack,
        onLogin
    )
}
