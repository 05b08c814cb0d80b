/*
 * Describes what the player UI shows: nothing, a live stream, or an episode with its progress.
 * Every variant carries a nullable playback state and a rate.
 */
package com.ixtarex.majorityreport.audio

sealed interface PlayerUiState {
    var playbackState: Int?
    var rate: Float

    data class Empty(
        override var playbackState: Int?,
        override var rate: Float
    ) : PlayerUiState

    data class Live(
        override var playbackState: Int?,
        override var rate: Float
    ) : PlayerUiState

    /**
     * PlayerState.toUiState builds this variant, replacing null elapsed, duration and position
     * with defaults.
     */
    data class Episode(
        override var playbackState: Int?,
        var episode: com.ixtarex.majorityreport.models.Episode,
        var elapsed: Int,
        var duration: Int,
        var position: Float,
        override var rate: Float
    ) : PlayerUiState
}
