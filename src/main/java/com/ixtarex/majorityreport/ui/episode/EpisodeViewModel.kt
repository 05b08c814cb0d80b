/*
 * Holds the state of one episode screen, chosen by its guid, and loads it through the repository
 * as soon as the view model is created. Loading first sets the private state to loading, then asks
 * the repository for the episode. On success it records whether a download exists for that
 * episode. On error it falls back to the last download whose guid matches. Each change to the
 * private state is mapped to EpisodeUiState and shared eagerly in the view model scope.
 */
package com.ixtarex.majorityreport.ui.episode

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.prof.rssparser.Parser
import com.ixtarex.majorityreport.audio.Downloads
import com.ixtarex.majorityreport.data.Result
import com.ixtarex.majorityreport.data.episodes.EpisodesRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EpisodeViewModel(
    private val episodesRepository: EpisodesRepository,
    private val parser: Parser,
    private val guid: String,
    var downloads: Downloads
) : ViewModel() {

    private val viewModelState = MutableStateFlow(EpisodeViewModelState())

    /**
     * Eager sharing starts collecting at once, and the initial value comes from the starting
     * state, so uiState has a value before the first mapped emission.
     */
    val uiState: StateFlow<EpisodeUiState> = viewModelState
        .map(EpisodeViewModelState::toUiState)
        .stateIn(
            viewModelScope, SharingStarted.Eagerly, viewModelState.value.toUiState()
        )

    init {
        // Every new instance fetches immediately; calling loadEpisode again repeats the whole
        // fetch.
        loadEpisode()
    }

    fun loadEpisode() {
        viewModelScope.launch {
            viewModelState.update { it.copy(isLoading = true) }
            val result = episodesRepository.getEpisode(parser, guid)
            viewModelState.update {
                when (result) {
                    is Result.Success -> it.copy(episode = result.data, isLoading = false, downloaded = result.data?.let { e -> downloads.get(e) } != null)
                    is Result.Error -> {
                        // Fall back to a downloaded copy of the episode when fetching fails
                        val localEpisode = downloads.uiState.value.downloads.keys.findLast { download -> download.guid == guid }
                        if (localEpisode != null) {
                            it.copy(episode = localEpisode, isLoading = false, downloaded = downloads.get(localEpisode) != null)
                        } else {
                            it.copy(isLoading = false)
                        }
                    }
                }
            }
        }
    }

    companion object {
        fun provideFactory(
            episodesRepository: EpisodesRepository,
            parser: Parser,
            guid: String,
            downloads: Downloads
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because this factory returns an EpisodeViewModel whatever
            // modelClass is requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return EpisodeViewModel(episodesRepository, parser, guid, downloads) as T
            }
        }
    }
}
