/*
 * Turns the membership's RSS feed into Episode lists and serves single episodes from those lists.
 * getFeed and search both fetch a channel through the given Parser on the IO dispatcher. They keep
 * only complete articles, convert their dates and durations, and store the list in their own cache
 * field on success. getEpisode reads those caches and fetches the feed only while the feed cache
 * is still null, so calling getFeed first lets lookups skip the network.
 */
package com.ixtarex.majorityreport.data.episodes.impl

import com.prof.rssparser.Parser
import com.ixtarex.majorityreport.data.Result
import com.ixtarex.majorityreport.data.episodes.EpisodesRepository
import com.ixtarex.majorityreport.models.Episode
import com.ixtarex.majorityreport.models.Membership
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class MembershipEpisodesRepository (
    val membership: Membership
) : EpisodesRepository {

    /**
     * Null until the first successful getFeed; each success replaces the whole list and a failure
     * leaves the previous one.
     */
    var cachedResults: List<Episode>? = null
    /**
     * Same rule for search, so it only ever holds the episodes of the most recent successful
     * search.
     */
    var cachedSearchResults: List<Episode>? = null

    override suspend fun getEpisode(
        parser: Parser,
        episodeId: String
    ): Result<Episode> {
        // Once any search has succeeded, its results are checked first: a miss falls back to the
        // feed cache.
        cachedSearchResults?.let { episodes ->
            episodes.firstOrNull { it.guid == episodeId }?.let { episode ->
                return Result.Success(episode)
            }
        }
        // Once a feed has been cached, a guid missing from it is reported as not found without
        // refetching, even if the feed has changed since.
        cachedResults?.let { episodes ->
            episodes.firstOrNull { it.guid == episodeId }?.let { episode ->
                return Result.Success(episode)
            }
            return Result.Error(IllegalArgumentException("Post not found"))
        }
        // With no feed cache yet, getFeed both supplies the list and fills cachedResults for later
        // calls; a failed fetch ends as the same not-found error, hiding the fetch's own
        // exception.
        return withContext(Dispatchers.IO) {
            val feed = getFeed(parser)
            if (feed is Result.Success) {
                feed.data?.firstOrNull { it.guid == episodeId }?.let {
                    return@withContext Result.Success(it)
                }
            }
            return@withContext Result.Error(IllegalArgumentException("Post not found"))
        }
    }

    override suspend fun getFeed(parser: Parser): Result<List<Episode>> {
        return withContext(Dispatchers.IO) {
            try {
                // Any network or parsing exception from here on is caught below and returned as
                // Result.Error.
                val channel = parser.getChannel(membership.feed_url)
                val articles = mutableListOf<Episode>()
                for (article in channel.articles) {
                    val itunesData = article.itunesArticleData

                    val durationString = itunesData?.duration
                    val url = article.audio
                    val guid = article.guid
                    val title = article.title
                    val description = article.description

                    // Articles lacking any of these fields are skipped silently rather than
                    // failing the fetch.
                    if (
                        durationString != null &&
                        article.pubDate != null &&
                        url != null &&
                        guid != null &&
                        title != null &&
                        description != null
                    ) {
                        // Dates are in English, whatever the device's language. A date that fails
                        // to parse throws, so the whole fetch returns Result.Error and the cache
                        // keeps its old value.
                        val parsedDate = SimpleDateFormat(
                            "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
                            timeZone = TimeZone.getTimeZone("UTC")
                        }.parse(article.pubDate)

                        // Durations with more than two parts include hours; one part is plain
                        // seconds
                        val timeFormatPattern =
                            if (durationString.split(":").size > 2) "HH:mm:ss"
                            else if (durationString.split(":").size > 1) "mm:ss"
                            else "s"

                        // The duration is parsed as a time of day on 1970-01-01, so its epoch
                        // milliseconds equal the length: "1:02:03" has three parts, uses HH:mm:ss
                        // and gives 3,723,000 ms, which becomes 3723 seconds.
                        val timeFormat = SimpleDateFormat(timeFormatPattern)
                        // Without UTC the device's zone offset would leak into the epoch value: at
                        // UTC+2, "45:10" would give 2710 - 7200 = -4490 seconds instead of 2710.
                        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"))
                        val parsedTime = timeFormat.parse(durationString)
                        // SimpleDateFormat is lenient by default, so fields past their range roll
                        // over: "90:00" under mm:ss gives 5400, and a plain "900" under s gives
                        // 900.
                        val duration = parsedTime.time.toInt() / 1000
                        // The type is fixed to audio/mpeg regardless of what the feed declares.
                        val episode = Episode(
                            guid = guid,
                            title = title,
                            description = description,
                            date = parsedDate!!,
                            seconds = duration,
                            url = url,
                            type = "audio/mpeg"
                        )
                        articles.add(episode)
                    }
                }
                // The cache is replaced only after every article has been converted, so a failure
                // partway leaves the earlier list intact.
                cachedResults = articles
                Result.Success(articles)
            } catch (e: Exception) {
                e.printStackTrace()

                Result.Error(e)
            }
        }
    }

    override suspend fun search(parser: Parser, query: String): Result<List<Episode>> {
        // The query is URL-encoded as UTF-8, so "tax cuts" is sent as query=tax+cuts alongside
        // limit=100.
        val feedUrl = "${membership.feed_url}?limit=100&query=${URLEncoder.encode(query, "UTF-8")}"
        return withContext(Dispatchers.IO) {
            try {
                val channel = parser.getChannel(feedUrl)
                val articles = mutableListOf<Episode>()
                for (article in channel.articles) {
                    val itunesData = article.itunesArticleData

                    val durationString = itunesData?.duration
                    val url = article.audio
                    val guid = article.guid
                    val title = article.title
                    val description = article.description

                    if (
                        durationString != null &&
                        article.pubDate != null &&
                        url != null &&
                        guid != null &&
                        title != null &&
                        description != null
                    ) {
                        // As in getFeed, one unparseable date or duration makes the whole search
                        // return Result.Error.
                        val parsedDate = SimpleDateFormat(
                            "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
                            timeZone = TimeZone.getTimeZone("UTC")
                        }.parse(article.pubDate)

                        // Durations with more than two parts include hours; one part is plain
                        // seconds
                        val timeFormatPattern =
                            if (durationString.split(":").size > 2) "HH:mm:ss"
                            else if (durationString.split(":").size > 1) "mm:ss"
                            else "s"

                        val timeFormat = SimpleDateFormat(timeFormatPattern)
                        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"))
                        // Same epoch-based conversion as getFeed: "45:10" parses under mm:ss to
                        // 2,710,000 ms, so 2710 seconds.
                        val parsedTime = timeFormat.parse(durationString)
                        val duration = parsedTime.time.toInt() / 1000
                        val episode = Episode(
                            guid = guid,
                            title = title,
                            description = description,
                            date = parsedDate!!,
                            seconds = duration,
                            url = url,
                            type = "audio/mpeg"
                        )
                        articles.add(episode)
                    }
                }
                // Stored even when empty; getEpisode then finds nothing here and falls through to
                // the feed cache.
                cachedSearchResults = articles
                Result.Success(articles)
            } catch (e: Exception) {
                e.printStackTrace()

                Result.Error(e)
            }
        }
    }
}
