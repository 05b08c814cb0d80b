/*
 * Builds the app's shared objects from a single application context. episodesRepository chooses
 * between a membership-backed repository and publicRepository on every access, based on
 * membership. player and downloads are created lazily on first access, and the player receives the
 * same Downloads instance the container exposes.
 */
package com.ixtarex.majorityreport.data

import android.content.Context

import com.ixtarex.majorityreport.audio.Downloads
import com.ixtarex.majorityreport.audio.Player
import com.ixtarex.majorityreport.data.episodes.EpisodesRepository
import com.ixtarex.majorityreport.data.episodes.impl.MembershipEpisodesRepository
import com.ixtarex.majorityreport.data.episodes.impl.PublicEpisodesRepository
import com.ixtarex.majorityreport.models.Membership

/**
 * [AppContainer] implementation that provides instances of [EpisodesRepository]
 */
class AppContainerImpl(
    private val applicationContext: Context
) : AppContainer {

    override var membership : Membership? = null
    override var membershipRepository : EpisodesRepository? = null

    /**
     * Created on first use: a membership episodes repository if a membership is set
     * at that time, otherwise the public repository.
     */
    override val publicRepository: EpisodesRepository by lazy {
        membership?.let {
            MembershipEpisodesRepository(it)
        } ?: run {
            PublicEpisodesRepository()
        }
    }

    /**
     * Evaluated on each access. Once a membership repository exists it is reused, so setting a
     * different membership later keeps the old repository until membershipRepository is set back
     * to null.
     */
    override val episodesRepository: EpisodesRepository
        get() = membership?.let {
            membershipRepository = membershipRepository ?: MembershipEpisodesRepository(it)
            membershipRepository
        } ?: run {
            publicRepository
        }

    /**
     * The first access to player also creates downloads.
     */
    override val player: Player by lazy {
        Player(applicationContext, downloads)
    }
    override val downloads: Downloads by lazy {
        Downloads(applicationContext)
    }
    override val context: Context = applicationContext
}
