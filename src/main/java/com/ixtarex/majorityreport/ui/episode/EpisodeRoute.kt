/*
 * Collects the episode, player and download state flows with lifecycle awareness and passes their
 * current values, with player and downloads, to EpisodeScreen.
 */
package com.ixtarex.majorityreport.ui.episode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.ixtarex.majorityreport.audio.DownloadUiState
import com.ixtarex.majorityreport.audio.Downloads
import com.ixtarex.majorityreport.audio.Player
import com.ixtarex.majorityreport.audio.PlayerUiState

@Composable
fun EpisodeRoute(
    player: Player,
    downloads: Downloads,
    episodeViewModel: EpisodeViewModel,
    onBack: () -> Unit,
) {
    // Each delegate reads the latest collected value, so any new emission recomposes this
    // function, and collection pauses while the lifecycle is below STARTED.
    val episodeState: EpisodeUiState by episodeViewModel.uiState.collectAsStateWithLifecycle()
    val playerState: PlayerUiState by player.uiState.collectAsStateWithLifecycle()
    val downloadState: DownloadUiState by downloads.uiState.collectAsStateWithLifecycle()
    // The argument order is downloads, download state, player state, then episode state.
    EpisodeScreen(player, downloads, downloadState, playerState, episodeState, onBack)
}
