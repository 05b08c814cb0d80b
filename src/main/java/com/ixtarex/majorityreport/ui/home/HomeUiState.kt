/*
 * Describes what the home screen shows as one of three variants. All three share the loading,
 * search text, menu, downloads and live-listening fields, and only HasEpisodes carries an episode
 * list.
 */
package com.ixtarex.majorityreport.ui.home

import com.ixtarex.majorityreport.models.Episode

sealed interface HomeUiState {
    val isLoading: Boolean
    val searchInput: String
    val menu: Boolean
    val downloads: Boolean
    val listenLive: Boolean

    data class NoEpisodes(
        override val isLoading: Boolean,
        override val searchInput: String,
        override val menu: Boolean,
        override val downloads: Boolean,
        override val listenLive: Boolean,
    ) : HomeUiState

    /**
     * The feed here may be empty, because HomeViewModelState chooses this variant whenever a feed
     * list exists at all.
     */
    data class HasEpisodes(
        val episodesFeed: List<Episode>,
        override val isLoading: Boolean,
        override val searchInput: String,
        override val menu: Boolean,
        override val downloads: Boolean,
        override val listenLive: Boolean,
    ) : HomeUiState

    data class Menu(
        override val isLoading: Boolean,
        override val searchInput: String,
        override val menu: Boolean,
        override val downloads: Boolean,
        override val listenLive: Boolean,
    ) : HomeUiState
}
