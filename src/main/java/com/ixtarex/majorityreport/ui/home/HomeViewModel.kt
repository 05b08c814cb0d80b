/*
 * Keeps the home screen's state (episode list, refresh flag, menu and downloads toggles, search
 * text and a live flag) in one MutableStateFlow and exposes it as a mapped uiState. Building it
 * starts two paths. A once-a-second timer on a single-thread executor polls LIVE_CHECK_URL.
 * restore() shows any list saved on disk and then calls refreshEpisodes(), whose successful result
 * is written back through save(). Search text is debounced on that same executor before the
 * repository search runs. Clearing the box brings back the list kept by the last save().
 */
package com.ixtarex.majorityreport.ui.home

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.os.Environment
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.prof.rssparser.Parser
import com.ixtarex.majorityreport.audio.Player
import com.ixtarex.majorityreport.data.AppContainer
import com.ixtarex.majorityreport.data.Result
import com.ixtarex.majorityreport.models.Episode
import io.lastcrash.sdk.LastCrashInterceptor
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The page whose body says whether the show is live, a setting so that runs and tests can point it
 * elsewhere.
 */
var LIVE_CHECK_URL = "http://live.radio.example:8000"

/**
 * Gets its feed and search results from appContainer.episodesRepository through parser, and asks
 * player only for its state when deciding whether to poll. Instances are built through
 * provideFactory.
 */
class HomeViewModel(
    private val appContainer: AppContainer,
    private val parser: Parser,
    private val player: Player
) : ViewModel() {
    /**
     * Used only by liveTimer, so each live check waits at most 30 s to connect and 30 s to read.
     */
    private var client: OkHttpClient? = OkHttpClient.Builder()
            .connectTimeout(30000, TimeUnit.MILLISECONDS)
            .readTimeout(30000, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .addInterceptor(LastCrashInterceptor())
            .build()
    /**
     * Holds epoch milliseconds. At 0, the next visible tick passes the 60000 ms gate, because now
     * - 0 is far above it.
     */
    var lastChecked: Long = 0L // last time we checked if we were live

    // UI state
    private val viewModelState = MutableStateFlow(HomeViewModelState(isRefreshing = true))
    /**
     * Eagerly starts collecting at once. uiState.value is filled by a coroutine, so it can briefly
     * lag behind viewModelState, and toggleMenu reads it.
     */
    val uiState: StateFlow<HomeUiState> = viewModelState
        .map(HomeViewModelState::toUiState)
        .stateIn(viewModelScope, SharingStarted.Eagerly, viewModelState.value.toUiState())

    // search-as-you-type task and background executor
    val backgroundExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Holds the one pending debounced search. onSearchValueChange cancels and replaces it, and
     * search() clears it when it runs.
     */
    var scheduledFuture: ScheduledFuture<*>? = null

    // set on refresh
    var originalEpisodesFeed: List<Episode>? = null

    // disk storage
    val STATE_FILENAME: String = "episodes.json"
    var isRefreshing = false

    /**
     * The timer starts first with no initial delay, so its first check can run on the executor
     * thread while restore() is still reading the file on the constructing thread.
     */
    init {
        backgroundExecutor.scheduleAtFixedRate(Runnable {
            liveTimer()
        }, 0, 1000, TimeUnit.MILLISECONDS)
        restore()
    }

    /**
     * Ends the live check and any pending search with the view model.
     */
    override fun onCleared() {
        // This stops the repeating live timer and interrupts a scheduled search. Calls already
        // handed to OkHttp are not cancelled by it.
        backgroundExecutor.shutdownNow()
    }

    // try to restore from local file system on startup
    fun restore() {
        val dir: File? = appContainer.context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS)
        val file = File(dir, STATE_FILENAME)

        // With no saved file, the screen starts from the empty initial state until refreshEpisodes
        // finishes.
        if(file.exists()) {
            val json: String = FileInputStream(file).bufferedReader().use { it.readText() }
            val type = object : TypeToken<List<Episode>>() {}.type
            try {
                val list: List<Episode> = Gson().fromJson(json, type)
                viewModelScope.launch {
                    viewModelState.update { it.copy(episodesFeed = list) }
                }
            } catch(e: JsonSyntaxException) {
                Log.e("MAJORITYREPORT", "Couldn't restore state from file")
            }
        }
        // Runs whether or not the restore worked, so the disk copy only fills the screen until the
        // network result arrives.
        refreshEpisodes()
    }

    // save to local file system
    fun save(episodes: List<Episode>) {
        // Kept so that onSearchValueChange("") can put the full fetched list back after search
        // results replaced it.
        originalEpisodesFeed = episodes // save for reset after search
        val dir: File? = appContainer.context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS)
        val file = File(dir, STATE_FILENAME)

        val json = Gson().toJson(episodes)
        // Saving is best effort: without storage the fetched list is still shown.
        try {
            // Rewrites the whole file on each successful refresh, so the file always holds the
            // latest full feed and never search results.
            file.bufferedWriter().use { out -> out.write(json) }
        } catch (e: IOException) {
            Log.e("MAJORITYREPORT", "Couldn't save state to file")
        }
    }

    /**
     * getMyMemoryState fills in this process's importance. Both foreground and visible count, so a
     * partly covered screen still polls.
     */
    fun isAppInForeground(): Boolean {
        val appProcInfo = RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(appProcInfo)
        return appProcInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || appProcInfo.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    /**
     * Runs once a second on backgroundExecutor, but reaches the network at most once per 60000 ms
     * (60 s) while the app is visible, and never while the player is playing the live stream.
     */
    fun liveTimer() {
        if(!isAppInForeground()) { // re-check the stream if we're redisplayed (lastChecked = 0)
            lastChecked = 0
            return
        }

        // if the player is playing and we're live, don't check
        if (player.playbackState == PlaybackStateCompat.STATE_PLAYING && player.isLive()) return

        val now = System.currentTimeMillis()
        // Example: a check at now=100000 sets lastChecked. The tick at 101000 sees 1000 < 60000
        // and returns, and the tick at 160000 passes.
        if (now - lastChecked < 60000) return
        lastChecked = now
        val request: Request = Request.Builder()
                .url(LIVE_CHECK_URL)
                .build()
        // The request runs on OkHttp's threads, not the executor. On failure nothing changes, so
        // listenLive keeps its last value.
        client?.newCall(request)?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                val body = response.body
                val code = response.code
                if (code in 200..299 && body != null) {
                    // string() reads the whole body and closes it. Any page containing "live.m3u"
                    // counts as live. The other branch closes the response explicitly instead.
                    val live = body.string().contains("live.m3u")
                    viewModelScope.launch {
                        viewModelState.update { it.copy(listenLive = live) }
                    }
                } else {
                    response.close()
                }
            }
        })
    }

    /**
     * Shows an empty list at once and forgets the saved original. Clearing the search before the
     * new fetch succeeds then leaves the list as it is.
     */
    fun reset() {
        originalEpisodesFeed = null
        viewModelScope.launch {
            viewModelState.update { it.copy(episodesFeed = emptyList()) }
        }
        refreshEpisodes()
    }

    fun refreshEpisodes() {
        isRefreshing = true

        viewModelScope.launch {
            viewModelState.update { it.copy(isRefreshing = true) }
            // Both branches clear the refreshing flag. An error keeps whatever list was on screen.
            val result = appContainer.episodesRepository.getFeed(parser)
            isRefreshing = false
            when(result) {
                is Result.Success -> {
                    // A success with null data skips saving but still sets episodesFeed to null.
                    result.data?.let { save(it) } // and backup to local file system for restore()
                    viewModelState.update { it.copy(episodesFeed = result.data, isRefreshing = false) }
                }
                is Result.Error -> viewModelState.update { it.copy(isRefreshing = false) }
            }
        }
    }

    /**
     * Chooses from the mapped uiState. Menu closes the menu, HasEpisodes or NoEpisodes opens it,
     * and any other state changes nothing.
     */
    fun toggleMenu() {
        val state: HomeUiState = uiState.value
        if(state is HomeUiState.Menu) {
            viewModelScope.launch {
                viewModelState.update { it.copy(menu = false) }
            }
        }
        else if(state is HomeUiState.HasEpisodes) {
            viewModelScope.launch {
                viewModelState.update { it.copy(menu = true) }
            }
        }
        else if(state is HomeUiState.NoEpisodes) {
            viewModelScope.launch {
                viewModelState.update { it.copy(menu = true) }
            }
        }
    }

    fun toggleDownloads() {
        viewModelScope.launch {
            viewModelState.update { it.copy(downloads = !viewModelState.value.downloads) }
        }
    }

    /**
     * Runs on the executor thread when the 2000 ms delay ends. It reads the text present at that
     * moment, not the text that scheduled it.
     */
    fun search() {
        scheduledFuture = null
        val input = viewModelState.value.searchInput

        viewModelScope.launch {
            val result = appContainer.episodesRepository.search(parser, input)
            when(result) {
                // Results for a text that is no longer in the box are dropped.
                is Result.Success -> viewModelState.update { if (it.searchInput != input) it else it.copy(episodesFeed = result.data, isRefreshing = false) }
                is Result.Error -> viewModelState.update { it.copy(isRefreshing = false) }
            }
        }
    }

    fun onSearchValueChange(value: String) {
        // every keystroke cancels and resets the 2s search timeout
        if(value.isEmpty()) {
            // Empty text cancels any pending search, and no search is ever run for an empty box.
            scheduledFuture?.cancel(true)
            scheduledFuture = null
        } else {
            scheduledFuture?.cancel(true)
            // Example: "ab" typed at t=0 and "abc" at t=500 cancel the first task, so one search
            // for "abc" runs at t=2500.
            scheduledFuture = backgroundExecutor.schedule(Runnable {
                search()
            }, 2000, TimeUnit.MILLISECONDS)
        }

        // apply the search text to the displayed list
        viewModelScope.launch {
            // Without a saved original (no successful refresh yet, or after reset), clearing the
            // text leaves the last search results shown.
            if(originalEpisodesFeed != null && value.isEmpty()) {
                viewModelState.update {
                    it.copy(searchInput = value, episodesFeed = originalEpisodesFeed)
                }
            } else {
                viewModelState.update {
                    it.copy(searchInput = value)
                }
            }
        }
    }
    companion object {
        fun provideFactory(
            appContainer: AppContainer,
            parser: Parser,
            player: Player
        ) : ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("unchecked_cast")
            override fun <T: ViewModel> create(modelClass: Class<T>): T {
                // Ignores modelClass and always builds a HomeViewModel, so the unchecked cast
                // holds only when that class is requested.
                return HomeViewModel(appContainer, parser, player) as T
            }
        }
    }
}
