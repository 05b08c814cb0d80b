/*
 * Holds raw player fields, which may be null, and turns them into a PlayerUiState. The variant is
 * chosen by whether an episode is set, else a url, else neither.
 */
package com.ixtarex.majorityreport.audio

import com.ixtarex.majorityreport.models.Episode

internal data class PlayerState(
    val url: String? = null,
    val episode: Episode? = null,
    val playbackState: Int = 0,
    val elapsed: Int? = null,
    val duration: Int? = null,
    val position: Float? = null,
    val rate: Float = 1f,
) {
    fun toElapsed() = elapsed ?: 0
    fun toDuration(): Int {
        return when {
            // With no duration, scales episode.seconds by 1000, so 90 gives 90000.
            episode != null -> duration ?: (episode.seconds * 1000)
            else -> 0
        }
    }

    fun toUiState(): PlayerUiState {
        // The episode check comes first, so the Episode variant is returned even when url is also
        // set.
        return when {
            episode != null -> {
                PlayerUiState.Episode(
                    playbackState = playbackState,
                    episode = episode,
                    elapsed = toElapsed(),
                    duration = toDuration(),
                    position = position ?: 0f,
                    rate = rate
                )
            }
            // Live streams always play at normal speed
            url != null -> PlayerUiState.Live(playbackState, 1f)
            else -> PlayerUiState.Empty(playbackState, rate)
        }
    }
}
