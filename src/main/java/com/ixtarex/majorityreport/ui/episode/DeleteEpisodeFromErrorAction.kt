/*
 * A no-argument callback that deletes the current episode through Downloads and then hides the
 * error dialog by clearing its flag.
 */
package com.ixtarex.majorityreport.ui.episode

import androidx.compose.runtime.MutableState

import com.ixtarex.majorityreport.audio.Downloads

internal class DeleteEpisodeFromErrorAction(
    private val downloads: Downloads,
    private val uiState: EpisodeUiState,
    private val errorDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The cast throws unless uiState, fixed when this action was built, is HasEpisode.
        downloads.delete((uiState as EpisodeUiState.HasEpisode).episode)
        errorDialog.value = false
    }
}
