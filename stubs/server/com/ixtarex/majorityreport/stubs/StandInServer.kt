// Stand-in, on this machine, for the servers the app calls: the fans.fm API (authorize, token,
// memberships, cancel, delete, message, registerDevice), the public and member RSS feeds, the
// episode audio, the live check page and stream, and the LastCrash API. It does each endpoint's
// work on the data its caller gives it and keeps what it is sent for the caller to read back.
package com.ixtarex.majorityreport.stubs

import com.google.gson.Gson
import com.ixtarex.majorityreport.data.episodes.impl.PUBLIC_FEED_URL
import com.ixtarex.majorityreport.ui.home.LIVE_CHECK_URL
import com.ixtarex.majorityreport.ui.live.LIVE_URL
import com.ixtarex.majorityreport.ui.login.API_SERVER
import io.lastcrash.sdk.LastCrash
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer

class StandInServer {
    class FeedEpisode(
        val guid: String,
        val title: String,
        val description: String,
        val date: Date,
        val duration: String,
        val audio: ByteArray = ByteArray(8192) { it.toByte() },
    )

    class Member(
        val planName: String,
        val amount: Float,
        val interval: String,
        val createdAt: Long,
        val episodes: List<FeedEpisode>,
        var expiresAt: Long? = null,
        var cancelledAt: Long? = null,
        val feedKey: String = UUID.randomUUID().toString(),
        val userUuid: String = UUID.randomUUID().toString(),
    )

    class Device(val platform: String?, val token: String?, val clientId: String?, val feedUrl: String?)

    val episodes = CopyOnWriteArrayList<FeedEpisode>()
    @Volatile var member: Member? = null
    @Volatile var live = false
    @Volatile var tokenLifetimeSeconds = 3600
    /** Guids whose audio download breaks off halfway. */
    val failingDownloads: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** Guids whose audio download is cut off before any reply. */
    val refusedDownloads: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** Guids whose audio comes in chunks, with no Content-Length. */
    val chunkedDownloads: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    val messages = CopyOnWriteArrayList<Pair<String, String>>()
    val devices = CopyOnWriteArrayList<Device>()
    val crashes = CopyOnWriteArrayList<ByteArray>()
    val events = CopyOnWriteArrayList<String>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    /** The LastCrash configuration's switches. */
    @Volatile var crashReporting = true
    @Volatile var eventsEnabled = true
    @Volatile var anrEnabled = false
    @Volatile var videoEnabled = false
    @Volatile var networking = true
    @Volatile var eventsInterval = 60000
    @Volatile var frameInterval = 200

    private val codes = mutableMapOf<String, String>()
    private val accessTokens = mutableMapOf<String, Long>()
    private val refreshTokens = mutableSetOf<String>()
    private val uploads = mutableMapOf<String, String>()
    private val gson = Gson()
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                return synchronized(this@StandInServer) { answer(request) }
            }
        }
        server.start()
    }

    fun url(path: String): String = server.url(path).toString()

    /** Points every endpoint setting of the app at this server. */
    fun pointAppHere() {
        API_SERVER = url("/").trimEnd('/')
        PUBLIC_FEED_URL = url("/feed.rss")
        LIVE_CHECK_URL = url("/live-status")
        LIVE_URL = url("/live")
        LastCrash.LASTCRASH_CONFIGURATION_URL = url("/lastcrash/configuration")
    }

    fun shutdown() = server.shutdown()

    /** What the sign-in page does once the user signs in: hands the redirect a code. */
    fun authorize(codeChallenge: String, redirectUri: String): String {
        val code = UUID.randomUUID().toString()
        synchronized(this) { codes[code] = codeChallenge }
        return "$redirectUri?code=$code"
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val member = member
        return when {
            path == "/api/v2/authorize" -> {
                val redirect = url.queryParameter("redirect_uri") ?: return status(400)
                // These failures return a bare 400, whereas an OAuth 2.0 authorization server
                // redirects back with an error parameter once the redirect URI is known.
                val challenge = url.queryParameter("code_challenge") ?: return status(400)
                if (url.queryParameter("code_challenge_method") != "S256") return status(400)
                MockResponse().setResponseCode(302).setHeader("Location", authorize(challenge, redirect))
            }
            path == "/api/v2/token" -> token(form(request))
            path == "/api/v2/registerDevice" -> {
                val form = form(request)
                devices.add(Device(form["platform"], form["token"], form["client_id"], form["feed_url"]))
                status(200)
            }
            path.startsWith("/api/v2/") -> {
                // A missing or expired token gets a bare 401, without the WWW-Authenticate header
                // that an OAuth bearer-token resource server must send.
                if (!authorized(request) || member == null) return status(401)
                when (path) {
                    "/api/v2/memberships" -> json(listOf(membershipJson(member)))
                    "/api/v2/membership/cancel" -> {
                        member.cancelledAt = System.currentTimeMillis() / 1000
                        status(200)
                    }
                    "/api/v2/membership/delete" -> {
                        this.member = null
                        status(200)
                    }
                    "/api/v2/message" -> {
                        val form = form(request)
                        val name = form["name"] ?: return status(400)
                        val message = form["message"] ?: return status(400)
                        messages.add(name to message)
                        status(200)
                    }
                    else -> status(404)
                }
            }
            path == "/feed.rss" -> rss(episodes)
            member != null && path == "/member/${member.feedKey}/feed.rss" -> {
                val query = url.queryParameter("query")?.lowercase()
                val limit = url.queryParameter("limit")?.toIntOrNull() ?: Int.MAX_VALUE
                rss(member.episodes.filter {
                    query == null || it.title.lowercase().contains(query) || it.description.lowercase().contains(query)
                }.take(limit))
            }
            path.startsWith("/audio/") -> {
                val episode = (episodes + (member?.episodes ?: emptyList()))
                    .firstOrNull { path == "/audio/${it.guid}.mp3" } ?: return status(404)
                MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(Buffer().write(episode.audio)).apply {
                    if (episode.guid in failingDownloads) socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY
                    if (episode.guid in refusedDownloads) socketPolicy = SocketPolicy.DISCONNECT_AFTER_REQUEST
                    if (episode.guid in chunkedDownloads) setChunkedBody(Buffer().write(episode.audio), 1024)
                }
            }
            path == "/live-status" -> MockResponse().setBody(if (live) "<a href=\"live.m3u\">Live</a>" else "Offline")
            path == "/live" -> if (live) MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(Buffer().write(ByteArray(4096))) else status(404)
            path.startsWith("/lastcrash/") -> lastCrash(request, path)
            else -> status(404)
        }
    }

    private fun token(form: Map<String, String>): MockResponse {
        // Every failure here returns 400 with no body, whereas OAuth 2.0 requires a JSON body
        // naming the error, such as invalid_grant.
        when (form["grant_type"]) {
            "authorization_code" -> {
                // The code is checked only against its challenge. OAuth 2.0 requires the token
                // endpoint to match client_id and redirect_uri against the authorization request,
                // and this stub checks neither.
                val challenge = codes.remove(form["code"] ?: "") ?: return status(400)
                val digest = MessageDigest.getInstance("SHA-256").digest((form["code_verifier"] ?: "").toByteArray())
                if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != challenge) return status(400)
            }
            "refresh_token" -> if (!refreshTokens.remove(form["refresh_token"] ?: "")) return status(400)
            else -> return status(400)
        }
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = System.currentTimeMillis() / 1000 + tokenLifetimeSeconds
        refreshTokens.add(refresh)
        return json(mapOf("access_token" to access, "refresh_token" to refresh, "expires_in" to tokenLifetimeSeconds))
    }

    private fun authorized(request: RecordedRequest): Boolean {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ") ?: return false
        val expiry = accessTokens[token] ?: return false
        return System.currentTimeMillis() / 1000 < expiry
    }

    private fun membershipJson(member: Member) = mapOf(
        "feed_url" to url("/member/${member.feedKey}/feed.rss"),
        "feed_key" to member.feedKey,
        "user_uuid" to member.userUuid,
        "created_at" to member.createdAt,
        "expires_at" to member.expiresAt,
        "cancelled_at" to member.cancelledAt,
        "plan" to mapOf("name" to member.planName, "amount" to member.amount, "interval" to member.interval),
    )

    private fun lastCrash(request: RecordedRequest, path: String): MockResponse {
        if (path.startsWith("/lastcrash/upload/")) {
            val token = uploads.remove(path.removePrefix("/lastcrash/upload/")) ?: return status(404)
            if (request.method != "PUT" || request.getHeader("X-Upload-Token") != token) return status(403)
            crashes.add(request.body.readByteArray())
            return status(200)
        }
        if (request.getHeader("X-Api-Key").isNullOrEmpty()) return status(401)
        return when {
            path == "/lastcrash/configuration" -> MockResponse().setBody(listOf(
                flag(crashReporting), url("/lastcrash/crashes"), "$frameInterval", "10", flag(videoEnabled), "5000",
                flag(eventsEnabled), url("/lastcrash/events"), "$eventsInterval", "0",
                flag(anrEnabled), "1.0", "2", "0", "1000", "0", flag(networking),
            ).joinToString(0.toChar().toString()))
            path.startsWith("/lastcrash/crashes/") && request.method == "POST" -> {
                val id = UUID.randomUUID().toString()
                val token = UUID.randomUUID().toString()
                uploads[id] = token
                json(mapOf(
                    "uuid" to path.removePrefix("/lastcrash/crashes/"),
                    "upload_url" to url("/lastcrash/upload/$id"),
                    "headers" to mapOf("X-Upload-Token" to token, "Content-Type" to "application/zip"),
                ))
            }
            path == "/lastcrash/events" && request.method == "POST" -> {
                events.add(request.body.readUtf8())
                status(200)
            }
            else -> status(404)
        }
    }

    private fun rss(items: List<FeedEpisode>): MockResponse {
        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val body = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Feed</title>")
        for (item in items) {
            body.append("<item><guid>").append(escape(item.guid)).append("</guid>")
                .append("<title>").append(escape(item.title)).append("</title>")
                .append("<description><![CDATA[").append(item.description).append("]]></description>")
                .append("<pubDate>").append(format.format(item.date)).append("</pubDate>")
                .append("<enclosure url=\"").append(url("/audio/${item.guid}.mp3"))
                .append("\" length=\"").append(item.audio.size).append("\" type=\"audio/mpeg\"/>")
                .append("<itunes:duration>").append(item.duration).append("</itunes:duration></item>")
        }
        body.append("</channel></rss>")
        return MockResponse().setHeader("Content-Type", "application/rss+xml").setBody(body.toString())
    }

    private fun form(request: RecordedRequest): Map<String, String> {
        val url = ("http://form/?" + request.body.readUtf8()).toHttpUrl()
        return url.queryParameterNames.associateWith { url.queryParameter(it) ?: "" }
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun flag(on: Boolean) = if (on) "1" else "0"

    private fun json(value: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(value))

    private fun status(code: Int) = MockResponse().setResponseCode(code)
}
