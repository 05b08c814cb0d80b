/*
 * Connects the Live screen to its three state holders: it collects the live, player and app flows
 * and passes each current value, its owner and the navigation callbacks into LiveScreen.
 * LiveScreen recomposes whenever any of the three emits.
 */
package com.ixtarex.majorityreport.ui.live

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.ixtarex.majorityreport.MajorityReportAppUiState
import com.ixtarex.majorityreport.MajorityReportAppViewModel
import com.ixtarex.majorityreport.audio.Player
import com.ixtarex.majorityreport.audio.PlayerUiState

@Composable
fun LiveRoute(
    appViewModel: MajorityReportAppViewModel,
    liveViewModel: LiveViewModel,
    player: Player,
    onBack: () -> Unit,
    onBecome: () -> Unit,
    onLogin: () -> Unit
) {

    // Collection pauses while the lifecycle is below STARTED, so state is only read while the
    // screen is visible.
    val liveState by liveViewModel.uiState.collectAsStateWithLifecycle()
    val playerState by player.uiState.collectAsStateWithLifecycle()
    val appState by appViewModel.uiState.collectAsStateWithLifecycle()

    LiveScreen(
        viewModel = liveViewModel,
        uiState = liveState,
        player=player,
        playerUiState=playerState,
        appViewModel=appViewModel,
        appUiState = appState,
        onBack = onBack,
        onBecome=onBecome,
        onLogin=onLogin
    )
}
