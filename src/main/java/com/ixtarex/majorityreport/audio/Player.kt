/*
 * Connects the UI to a media playback service through MediaPlaybackClient and plays either a live
 * stream URL or an episode, using the downloaded file when Downloads has one. Playback state from
 * the service arrives through the controller callback, is merged into viewModelState, and is
 * exposed to the UI as uiState. Per-episode positions, in milliseconds keyed by guid, are kept in
 * a JSON file in the app's external podcasts directory, and the playback rate is kept in shared
 * preferences. The init block restores saved state, then starts the controller and a 30-second
 * save task while playing, and onCleared shuts both down. Playback requests run play() on the
 * single background executor.
 */
package com.ixtarex.majorityreport.audio

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixtarex.majorityreport.audio.client.MediaPlaybackClient
import com.ixtarex.majorityreport.models.Episode
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class Player(
    var context: Context,
    var downloads: Downloads
): ViewModel() {
    /**
     * Single thread, so play() requests from playLiveUrl/playEpisode and the periodic save run one
     * at a time; methods like pause or seek run on the caller's thread instead.
     */
    val backgroundExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Every change goes through update inside a viewModelScope coroutine; uiState is derived from
     * it.
     */
    private val viewModelState = MutableStateFlow(PlayerState())

    /**
     * Together with episode, picks the mode: isLive() is true only when episode is null and url is
     * set.
     */
    var url: String? = null
    var episode: Episode? = null

    val mediaPlaybackClient = MediaPlaybackClient(context)
    /**
     * Only playback state is forwarded; metadata changes are ignored.
     */
    private val mediaControllerCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            state?.let { updatePlaybackState(it) }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
        }
    }

    var rate: Float = 1.0f
    val PREFERENCES_KEY = "MajorityReportPlayer"
    /**
     * Episode guid to last saved position in ms, filled by restore, updated by savePosition and
     * written out by save.
     */
    var episodePlayback = mutableMapOf<String, Int>()
    val STATE_FILENAME = "playback.json"

    init {
        val sharedPref = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE)
        rate = sharedPref.getFloat("rate", 1.0f)
        viewModelScope.launch { viewModelState.update { it.copy(rate = rate) } }

        mediaPlaybackClient.registerCallback(mediaControllerCallback)
        mediaPlaybackClient.onStart()

        // Restoring before the save task starts means the first write already contains the saved
        // entries rather than an empty map.
        restore()
        // Initial delay 0, so the first check runs at once; afterwards every 30,000 ms, and only
        // while the service reports STATE_PLAYING.
        backgroundExecutor.scheduleAtFixedRate(
            { if (playbackState == PlaybackStateCompat.STATE_PLAYING) savePosition() },
            0,
            30000,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Ends the executor and its periodic save, and lets go of the playback service's controller.
     */
    override fun onCleared() {
        backgroundExecutor.shutdownNow()
        mediaPlaybackClient.unregisterCallback(mediaControllerCallback)
        mediaPlaybackClient.onStop()
    }

    // region episodePlayback
    fun restore() {
        val playbackFile = File(
            context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS),
            STATE_FILENAME
        )

        // With no file, the map keeps whatever it holds; parsed entries are merged with putAll,
        // replacing positions for the same guid.
        if (playbackFile.exists()) {
            val text = playbackFile.bufferedReader().use { it.readText() }
            val gson = Gson()
            val type = object : TypeToken<Map<String, Int>>() {}.type

            try {
                val playback: Map<String, Int> = gson.fromJson(text, type)
                episodePlayback.putAll(playback)
            } catch (e: Exception) {
                // unreadable saved state is ignored
            }
        }
    }

    /**
     * save and savePosition lock the same Player monitor, so the executor's periodic save and
     * UI-thread calls never write the file concurrently; the nested call from savePosition
     * re-enters the lock.
     */
    @Synchronized
    fun save() {
        val playbackFile = File(
            context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS),
            STATE_FILENAME
        )

        try {
            val gson = Gson()
            // The whole map is serialised and replaces the file's previous contents.
            val text = gson.toJson(episodePlayback)
            playbackFile.bufferedWriter().use { it.write(text) }
        } catch (e: Exception) {
            // saving is best effort
        }
    }
    // endregion

    var playbackState: Int = PlaybackStateCompat.STATE_NONE
    var currentPosition: Int? = null
    var currentDuration: Int? = null

    fun updatePlaybackState(state: PlaybackStateCompat) {
        playbackState = state.state

        // A live stream has no position or duration, so only url, episode and state are published.
        if (isLive()) {
            viewModelScope.launch {
                viewModelState.update {
                    it.copy(
                        url = url,
                        episode = episode,
                        playbackState = playbackState
                    )
                }
            }
            return
        }
        currentPosition = state.position.toInt()
        // Duration prefers the service's "duration" extra, else episode seconds × 1000, e.g. 3,600
        // s gives 3,600,000 ms. If extras exist but lack the key, getInt yields 0 and the fallback
        // is skipped.
        currentDuration = state.extras?.getInt("duration") ?: ((episode?.seconds ?: 0) * 1000)

        var position: Float = 0.0f
        currentPosition?.let {cp ->
            currentDuration?.let { cd ->
                episode?.let {
                    // Fraction for the slider, e.g. 900,000 of 3,600,000 gives 0.25; a position at
                    // or past the end, or a zero duration, gives 0.
                    position = if (cp < cd && cd > 0) cp / cd.toFloat() else 0.0F
                }
            }
        }

        // While the user drags, elapsed and position are left alone so the slider keeps the value
        // set by slide().
        if (seeking) {
            viewModelScope.launch {
                viewModelState.update {
                    it.copy(
                        episode = episode,
                        playbackState = playbackState,
                        rate = rate
                    )
                }
            }
        } else {
            viewModelScope.launch {
                viewModelState.update {
                    it.copy(
                        episode = episode,
                        playbackState = playbackState,
                        elapsed = currentPosition,
                        duration = currentDuration,
                        position = position,
                        rate = rate
                    )
                }
            }
        }
    }

    /**
     * Eagerly starts collecting at once, seeded from the current state, so uiState has a value
     * before any collector subscribes.
     */
    val uiState: StateFlow<PlayerUiState> = viewModelState
        .map { it.toUiState() }
        .stateIn(
            viewModelScope, SharingStarted.Eagerly,
            viewModelState.value.toUiState()
        )

    fun playLiveUrl(url: String) {
        backgroundExecutor.execute {
            this.url = url
            this.episode = null
            play()
        }
    }

    fun playEpisode(episode: Episode) {
        backgroundExecutor.execute {
            this.episode = episode
            this.url = null
            play()
        }
    }

    private var playingUrl: String? = null
    /**
     * An episode's URL wins over the live URL, and a downloaded file replaces the episode URL.
     */
    private fun play() {
        var url = episode?.url ?: url
        this.episode?.let { episode ->
            downloads.get(episode)?.let {
                url = it.toURL().toString()
            }
        }

        // The same URL is already loaded, so playback resumes at its current point instead of
        // reloading.
        if (playingUrl?.equals(url) == true) {
            mediaPlaybackClient.transportControls?.play()
            return
        }
        // Clears playingUrl and any unfinished drag before the new item is loaded.
        reset()
        playingUrl = url

        if (episode == null) {
            val metadata = MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, url)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "LIVE")
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "LIVE")
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Majority Report")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Majority Report")
                .build()

            playbackState = PlaybackStateCompat.STATE_CONNECTING
            viewModelScope.launch {
                viewModelState.update {
                    it.copy(
                        url = this@Player.url,
                        episode = this@Player.episode,
                        playbackState = playbackState,
                        elapsed = 0,
                        duration = 0,
                        position = 0.0f,
                        rate = rate
                    )
                }
            }

            mediaPlaybackClient.transportControls?.sendCustomAction(
                "playbackSpeed",
                Bundle().apply {
                    // Live audio is always sent at rate 1.0; the stored rate is left unchanged.
                    putDouble("rate", 1.0)
                }
            )
            mediaPlaybackClient.setItem(metadata)
            mediaPlaybackClient.transportControls?.play()
        } else {
            val episode = episode!!
            val metadata = MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, url)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, episode.title)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, episode.guid)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Majority Report")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Majority Report")
                .build()

            playbackState = PlaybackStateCompat.STATE_CONNECTING
            // Saved position for this guid, or 0 when none is stored.
            var currentPosition = (this.episode?.guid?.let { this.episodePlayback[it] } ?: 0)
            val currentDuration = ((this.episode?.seconds ?: 0) * 1000)

            // E.g. a duration of 3,600,000 and a saved 3,590,000 exceeds 3,585,000, so playback
            // restarts. With unknown seconds the duration is 0 and any saved position resets to 0.
            if (currentPosition > currentDuration - 15000) { // start over when less than 15 seconds remain
                currentPosition = 0
            }
            // A zero duration makes this 0/0, which is NaN; slideComplete ignores NaN.
            val position = currentPosition.toFloat() / currentDuration

            viewModelScope.launch {
                viewModelState.update {
                    it.copy(
                        url = this@Player.url,
                        episode = this@Player.episode,
                        playbackState = playbackState,
                        elapsed = currentPosition,
                        duration = currentDuration,
                        position = position,
                        rate = rate
                    )
                }
            }

            mediaPlaybackClient.transportControls?.sendCustomAction(
                "playbackSpeed",
                Bundle().apply {
                    putDouble("rate", rate.toDouble())
                    // The start cursor is sent only when resuming past 0.
                    if (currentPosition > 0) {
                        putInt("cursor", currentPosition)
                    }
                }
            )
            mediaPlaybackClient.setItem(metadata)
            mediaPlaybackClient.transportControls?.play()
        }
    }

    /**
     * The state published here is the one already held; the paused state arrives later through the
     * callback.
     */
    fun pause() {
        mediaPlaybackClient.transportControls?.pause()
        viewModelScope.launch {
            viewModelState.update { it.copy(playbackState = playbackState) }
        }
        savePosition()
    }

    /**
     * Stores only positive positions and only for an episode, but the file is rewritten either
     * way.
     */
    @Synchronized
    fun savePosition() {
        episode?.let {
            val position = currentPosition ?: 0
            if (position > 0) {
                episodePlayback[it.guid] = position
            }

            save()
        }
    }

    fun backward() {
        if (isLive()) return

        // Needs both position and duration known from a service update; before the first update
        // nothing happens.
        currentPosition?.let { cp ->
            currentDuration?.let { cd ->
                val position = cp - 30000
                // Within the first 30 s this does nothing instead of clamping to 0. From 27,000 ms
                // the target would be -3,000, so no seek happens.
                if (position < 0)  {
                    return
                }
                seek(position)
            }
        }
    }

    fun forward() {
        if (isLive()) return

        currentPosition?.let { cp ->
            currentDuration?.let { cd ->
                val position = cp + 30000
                // E.g. at 3,580,000 of 3,600,000 the target 3,610,000 passes the end, so no seek
                // happens.
                if (position >= cd) {
                    return
                }
                seek(position)
            }
        }
    }

    /**
     * True between slide() and slideComplete(); updatePlaybackState checks it.
     */
    var seeking: Boolean = false

    /**
     * Only the displayed position changes; no seek is sent until slideComplete.
     */
    fun slide(percentage: Float) {
        seeking = true
        viewModelScope.launch {
            viewModelState.update { it.copy(position = percentage) }
        }
    }

    fun slideComplete() {
        seeking = false
        // The fraction is scaled by the duration, e.g. 0.5 × 3,600,000 seeks to 1,800,000 ms.
        viewModelState.value.position?.let { percentage ->
            if (percentage.isNaN() || percentage < 0) return

            currentDuration?.let { duration ->
                seek((duration.toFloat() * percentage).toInt())
            }
        }
    }

    fun seek(milliseconds: Int) {
        if (isLive()) return

        mediaPlaybackClient.transportControls?.seekTo(milliseconds.toLong())
        // The map is written as it stands; the new position enters it only at the next
        // savePosition.
        save()
    }

    fun toggleRate() {
        val rates = floatArrayOf(1.0f, 1.25f, 1.5f, 1.75f, 2.0f)
        // The next rate follows the one in state: 2.0 gives index 5, which wraps to 1.0, and a
        // rate not in the list gives -1 + 1 = 0, also 1.0.
        var i = rates.toList().indexOf(viewModelState.value.rate) + 1
        if (i >= rates.count()) i = 0
        rate = rates[i]

        val extras = Bundle()
        extras.putDouble("rate", rate.toDouble())

        context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).edit().apply {
            putFloat("rate", rate)
            // commit writes synchronously, so the new rate is on disk before the service is told.
            commit()
        }

        mediaPlaybackClient.transportControls?.sendCustomAction("playbackSpeed", extras)
        viewModelScope.launch {
            viewModelState.update { it.copy(rate = rate) }
        }
    }

    fun stop() {
        mediaPlaybackClient.transportControls?.pause()
        mediaPlaybackClient.transportControls?.stop()
        // Set locally so the UI shows the stop without waiting for the service callback.
        playbackState = PlaybackStateCompat.STATE_NONE
        viewModelScope.launch {
            viewModelState.update { it.copy(playbackState = playbackState) }
        }
    }

    private fun reset() {
        playingUrl = null
        seeking = false
    }

    /**
     * An episode always counts as non-live, even when url is also set.
     */
    fun isLive(): Boolean {
        return episode == null && url != null
    }
}
