/*
 * Holds the episode screen's state and maps it to UI state: NoEpisode with only the loading flag
 * when episode is null, otherwise HasEpisode with the episode, downloaded and loading flags.
 */
package com.ixtarex.majorityreport.ui.episode

import com.ixtarex.majorityreport.models.Episode

internal data class EpisodeViewModelState(
    val episode: Episode? = null,
    val isLoading: Boolean = false,
    var downloaded: Boolean = false,
) {
    fun toUiState(): EpisodeUiState =
        if (episode == null) {
            EpisodeUiState.NoEpisode(isLoading)
        } else {
            EpisodeUiState.HasEpisode(
                episode,
                downloaded,
                isLoading,
            )
        }
}
