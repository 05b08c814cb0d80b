/*
 * Declares the shared objects the app gets from one place: episode repositories, the current
 * membership, the player and downloads, plus the application context.
 */
package com.ixtarex.majorityreport.data

import android.content.Context

import com.ixtarex.majorityreport.audio.Downloads
import com.ixtarex.majorityreport.audio.Player
import com.ixtarex.majorityreport.data.episodes.EpisodesRepository
import com.ixtarex.majorityreport.models.Membership

/**
 * App container for Dependency injection.
 */
interface AppContainer {
    val publicRepository: EpisodesRepository
    /**
     * Nullable and writable so an implementation can create it once a membership exists and cache
     * it.
     */
    var membershipRepository: EpisodesRepository?

    var membership: Membership?

    val episodesRepository: EpisodesRepository
    val context : Context
    val player  : Player
    val downloads : Downloads
}
