/*
 * Loads the public podcast feed with the RSS parser, turns each usable article into an Episode and
 * keeps the last successful list in memory. getFeed fetches on the IO dispatcher and fills
 * cachedResults, and getEpisode and search read that cache first. getEpisode falls back to getFeed
 * when nothing is cached, while search never fetches. Failures come back as Result.Error rather
 * than being thrown.
 */
package com.ixtarex.majorityreport.data.episodes.impl

import com.prof.rssparser.Parser
import com.ixtarex.majorityreport.data.Result
import com.ixtarex.majorityreport.data.episodes.EpisodesRepository
import com.ixtarex.majorityreport.models.Episode
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The public feed's address, a setting so that runs and tests can point it elsewhere.
 */
var PUBLIC_FEED_URL = "https://feeds.feedburner.com/MajorityReport"

class PublicEpisodesRepository : EpisodesRepository {

    /**
     * The last list built by getFeed. It is null until a fetch succeeds, and a failed fetch leaves
     * the previous list in place.
     */
    var cachedResults: List<Episode>? = null

    override suspend fun getEpisode(parser: Parser, episodeId: String): Result<Episode> {
        // Once a feed is cached, the id is looked up only there: an id missing from the cached
        // list gives an error and no refetch happens.
        cachedResults?.let { feed ->
            feed.find { episode ->
                episode.guid == episodeId
            }?.let {
                return Result.Success(data = it)
            } ?: run {
                return Result.Error(exception = IllegalArgumentException("Post not found"))
            }
        }

        // Nothing is cached yet, so the feed is fetched, which also fills the cache for later
        // calls. A fetch error is reported as the same not-found error, and the original exception
        // is dropped.
        return withContext(Dispatchers.IO) {
            when (val result = getFeed(parser)) {
                is Result.Error -> {
                    Result.Error(IllegalArgumentException("Post not found"))
                }
                is Result.Success -> {
                    result.data?.find { episode ->
                        episode.guid == episodeId
                    }?.let {
                        Result.Success(data = it)
                    } ?: run {
                        Result.Error(IllegalArgumentException("Post not found"))
                    }
                }
            }

        }
    }

    override suspend fun getFeed(parser: Parser): Result<List<Episode>> {
        return withContext(Dispatchers.IO) {
            try {
                val channel = parser.getChannel(PUBLIC_FEED_URL)
                val results: MutableList<Episode> = mutableListOf()

                // Articles without a duration, audio URL, guid, title, description or publication
                // date are skipped rather than failing the fetch.
                channel.articles.forEach { article ->
                    val duration = article.itunesArticleData?.duration ?: return@forEach
                    val url = article.audio ?: return@forEach

                    val guid = article.guid ?: return@forEach
                    val title = article.title ?: return@forEach
                    val description = article.description ?: return@forEach

                    if (article.pubDate == null) return@forEach

                    val pubDateFormat =
                        // Feed dates are in English, whatever the device's language.
                        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
                            timeZone = TimeZone.getTimeZone("UTC")
                        }

                    // A date that does not match the pattern throws, which ends the whole fetch in
                    // the catch below with nothing cached.
                    val date = pubDateFormat.parse(article.pubDate)

                    var format = "mm:ss"
                    // More than two parts means hours are present: "1:02:03" uses HH:mm:ss, while
                    // "45:30" uses mm:ss and plain seconds such as "3723" use s.
                    if (duration.split(":").size > 2) {
                        format = "HH:mm:ss"
                    } else if (duration.split(":").size == 1) {
                        format = "s"
                    }

                    // The duration is parsed as a UTC time of day, so its epoch millis give the length
                    val durationFormat =
                        SimpleDateFormat(format).apply { timeZone = TimeZone.getTimeZone("UTC") }
                    val epoch = durationFormat.parse(duration)

                    // For example, "1:02:03" parses to 3,723,000 ms since the epoch, giving 3723
                    // seconds, and "45:30" gives 2730.
                    val seconds = epoch.time.toInt() / 1000

                    results.add(
                        Episode(
                            guid = guid,
                            title = title,
                            description = description,
                            date = date,
                            seconds = seconds,
                            url = url,
                            type = "audio/mpeg"
                        )
                    )
                }
                // The cache is set only after every article has been processed, so a partial list
                // is never stored.
                cachedResults = results

                Result.Success(data = results)
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception, whether from the network, the parser or date and duration
                // parsing, becomes an error result instead of propagating.
                Result.Error(exception = e)
            }
        }
    }

    override suspend fun search(parser: Parser, query: String): Result<List<Episode>> {
        cachedResults?.let {  episodes ->
            val results = episodes.filter {
                // This is a case-insensitive substring match on the title or description, so an
                // empty query matches every cached episode.
                it.title.lowercase().contains(query.lowercase()) || it.description.lowercase().contains(query.lowercase())
            }
            return Result.Success(results)
        }

        // When no feed has been fetched yet, the result is an empty list, not an error.
        return Result.Success(listOf())
    }
}
