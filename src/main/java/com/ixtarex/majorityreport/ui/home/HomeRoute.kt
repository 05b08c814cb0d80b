/*
 * Connects the home screen to its state holders. It collects four state flows with lifecycle
 * awareness and passes their current values to HomeScreen. The home view model, the downloads
 * object and the navigation callbacks are passed along as given.
 */
package com.ixtarex.majorityreport.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixtarex.majorityreport.MajorityReportAppUiState
import com.ixtarex.majorityreport.MajorityReportAppViewModel
import com.ixtarex.majorityreport.audio.DownloadUiState
import com.ixtarex.majorityreport.audio.Downloads
import com.ixtarex.majorityreport.audio.Player
import com.ixtarex.majorityreport.audio.PlayerUiState
import com.ixtarex.majorityreport.models.Episode

@Composable
fun HomeRoute(
    appViewModel: MajorityReportAppViewModel,
    homeViewModel: HomeViewModel,
    player: Player,
    downloads: Downloads,
    onEpisode: (Episode) -> Unit,
    onLive: () -> Unit,
    onLogin: () -> Unit,
    onMyMembership: () -> Unit,
    onBecome: () -> Unit,
) {
    // Each delegated value is read during composition, so a new emission from any of these flows
    // recomposes this function and hands HomeScreen fresh state. Collection pauses while the
    // lifecycle is below STARTED.
    val uiState: HomeUiState by homeViewModel.uiState.collectAsStateWithLifecycle()
    val downUi: DownloadUiState by downloads.uiState.collectAsStateWithLifecycle()
    val playerUi: PlayerUiState by player.uiState.collectAsStateWithLifecycle()
    val appUi: MajorityReportAppUiState by appViewModel.uiState.collectAsStateWithLifecycle()

    HomeScreen(
        uiState = uiState,
        appUiState = appUi,
        viewModel = homeViewModel,
        downloads = downloads,
        downloadsUiState = downUi,
        playerUiState = playerUi,
        onEpisode = onEpisode,
        onLive = onLive,
        onLogin = onLogin,
        onMyMembership = onMyMembership,
        onBecome = onBecome,
    )
}
