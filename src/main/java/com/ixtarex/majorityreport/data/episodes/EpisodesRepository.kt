/*
 * Suspend calls to load the episode feed, search it, or look up one episode by id, each using a
 * caller-supplied Parser and returning a Result.
 */
package com.ixtarex.majorityreport.data.episodes

import com.prof.rssparser.Parser
import com.ixtarex.majorityreport.data.Result
import com.ixtarex.majorityreport.models.Episode

interface EpisodesRepository {
    suspend fun getFeed(parser: Parser): Result<List<Episode>>
    suspend fun search(parser: Parser, query: String): Result<List<Episode>>
    suspend fun getEpisode(parser: Parser, episodeId: String): Result<Episode>
}
