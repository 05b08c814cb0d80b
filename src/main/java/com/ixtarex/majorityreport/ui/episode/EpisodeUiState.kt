/*
 * The episode screen is either a loaded episode with its downloaded flag or no episode, and both
 * carry a loading flag.
 */
package com.ixtarex.majorityreport.ui.episode

import com.ixtarex.majorityreport.models.Episode

sealed interface EpisodeUiState {
    val isLoading: Boolean

    data class HasEpisode(
        val episode: Episode,
        val downloaded: Boolean,
        override val isLoading: Boolean,
    ) : EpisodeUiState

    data class NoEpisode(
        override val isLoading: Boolean,
    ) : EpisodeUiState
}
