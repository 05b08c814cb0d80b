package com.ixtarex.majorityreport

import com.ixtarex.majorityreport.audio.service.MediaPlaybackService
import com.ixtarex.majorityreport.stubs.StandInServer
import com.ixtarex.majorityreport.stubs.bindPlaybackService
import java.util.Date
import org.junit.rules.ExternalResource

/**
 * Starts the stand-in server with the given data, points the app at it and binds the playback
 * service, before the activity starts.
 */
class ServerRule(private val setUp: StandInServer.() -> Unit = { episodes += sampleEpisodes() }) : ExternalResource() {
    lateinit var server: StandInServer
    lateinit var playbackService: MediaPlaybackService

    override fun before() {
        server = StandInServer().apply(setUp)
        server.pointAppHere()
        playbackService = bindPlaybackService()
    }

    override fun after() = server.shutdown()
}

fun sampleEpisodes() = listOf(
    StandInServer.FeedEpisode("mr-2", "Tuesday Show", "<p>Read <a href=\"https://example.org/notes\">the notes</a>.</p>", Date(1_796_000_000_000L), "1:05:00"),
    StandInServer.FeedEpisode("mr-1", "Monday Show", "<p>Calls about trains.</p>", Date(1_795_900_000_000L), "45:10"),
)
