/*
 * Holds the raw download progress map and wraps it in DownloadUiState.Downloads, which derives the
 * finished list.
 */
package com.ixtarex.majorityreport.audio

import com.ixtarex.majorityreport.models.Episode

internal data class DownloadsState(
    val downloads: Map<Episode, Float> = mapOf(),
) {
    fun toUiState(): DownloadUiState {
        return DownloadUiState.Downloads(downloads)
    }
}
