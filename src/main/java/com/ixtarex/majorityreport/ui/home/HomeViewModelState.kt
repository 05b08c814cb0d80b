/*
 * Holds the home screen's internal state and maps it to a HomeUiState for display.
 */
package com.ixtarex.majorityreport.ui.home

import com.ixtarex.majorityreport.models.Episode

/**
 * A null episodesFeed means no feed has been set, which is not the same as
 * an empty list.
 */
internal data class HomeViewModelState(
    val episodesFeed: List<Episode>? = null,
    val isLoading: Boolean = false,
    val searchInput: String = "",
    val menu: Boolean = false,
    val downloads: Boolean = false,
    val listenLive: Boolean = false,
    val isRefreshing: Boolean =
        false,
) {
    /**
     * Cases are checked in order: menu wins, then a null feed gives NoEpisodes, otherwise
     * HasEpisodes. For example, menu = true with a loaded feed still yields Menu and drops the
     * list. isRefreshing is never copied into any variant.
     */
    fun toUiState(): HomeUiState =
        if (menu) {
            HomeUiState.Menu(
                isLoading = isLoading,
                searchInput = searchInput,
                menu = menu,
                downloads = downloads,
                listenLive = listenLive,
            )
        } else if (episodesFeed == null) {
            HomeUiState.NoEpisodes(
                isLoading = isLoading,
                searchInput = searchInput,
                menu = menu,
                downloads = downloads,
                listenLive = listenLive,
            )
        } else {
            // episodesFeed is smart-cast to non-null here because the val was checked against null
            // above, and an empty list still lands in this branch.
            HomeUiState.HasEpisodes(
                episodesFeed = episodesFeed,
                isLoading = isLoading,
                searchInput = searchInput,
                menu = menu,
                downloads = downloads,
                listenLive = listenLive,
            )
        }
}
