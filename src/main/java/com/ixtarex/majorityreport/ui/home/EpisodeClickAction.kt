/*
 * Binds one episode to a callback, so calling it with no arguments passes that episode on.
 */
package com.ixtarex.majorityreport.ui.home

import com.ixtarex.majorityreport.models.Episode

internal class EpisodeClickAction(
    private val onEpisode: (Episode) -> Unit,
    private val episode: Episode,
) : () -> Unit {
    override fun invoke() {
        onEpisode(episode)
    }
}
