/*
 * Exposes per-episode download progress to the UI, deriving the finished episodes and their count
 * from that map.
 */
package com.ixtarex.majorityreport.audio

import com.ixtarex.majorityreport.models.Episode

sealed interface DownloadUiState {
    val downloads: Map<Episode, Float>

    data class Downloads(
        override val downloads: Map<Episode, Float>,
        val completeDownloads: List<Episode> = downloads
            .filter { (_, v) -> v == 1f }
            .keys.sortedByDescending { it.date },
        val completeDownloadsCount: Int = completeDownloads.size
    ) : DownloadUiState
}
