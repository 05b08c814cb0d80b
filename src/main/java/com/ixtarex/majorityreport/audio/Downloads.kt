/*
 * Tracks podcast episode downloads into the app's external podcasts directory and exposes
 * per-episode progress as a StateFlow. The state maps each Episode to a fraction: 0 when a
 * download starts, values up to 1.0 as bytes arrive, and -1 on failure. download enqueues an
 * OkHttp call whose callback streams the body to a file named from the episode guid and posts each
 * progress value through viewModelScope. Reaching 1.0 triggers save, which writes the completed
 * episodes to downloads.json. restore runs at construction and reads that list back, while delete
 * removes both the file and the entry before saving again.
 */
package com.ixtarex.majorityreport.audio

import android.app.usage.StorageStatsManager
import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixtarex.majorityreport.models.Episode
import io.lastcrash.sdk.LastCrashInterceptor
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class Downloads(val context: Context): ViewModel() {

    val backgroundExecutor = Executors.newSingleThreadScheduledExecutor()

    private val viewModelState = MutableStateFlow(DownloadsState())
    /**
     * Eagerly starts collecting at once, so uiState is always current even with no subscriber, and
     * its initial value is built from the starting state.
     */
    val uiState = viewModelState
        .map {
            it.toUiState()
        }
        .stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            viewModelState.value.toUiState()
        )

    val STATE_FILENAME = "downloads.json"
    private var client: OkHttpClient? = null
    val BUFFER_LENGTH_BYTES = 4096
    /**
     * restore runs here, so episodes finished in an earlier session show as complete as soon as
     * the ViewModel exists.
     */
    init {
        val builder = OkHttpClient.Builder()
            .connectTimeout(30000, TimeUnit.MILLISECONDS)
            .readTimeout(30000, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .addInterceptor(LastCrashInterceptor())

        this.client = builder.build()
        this.restore()
    }
    /**
     * Returns true only if, after taking requiredBytes, at least 5% of total space stays free, and
     * false when the podcasts directory is unavailable. On O and later the primary volume uses
     * device-wide StorageStatsManager figures instead of the directory's file-system numbers.
     */
    fun canDownload(requiredBytes: Long): Boolean {
        val path = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS)
        if (null != path) {
            val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            var totalSize = path.totalSpace
            var availableSize = path.freeSpace

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val volume = storageManager.getStorageVolume(path)
                if (null != volume && volume.isPrimary) {
                    val uuid = StorageManager.UUID_DEFAULT
                    val storageStatsManager = context.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
                    totalSize = storageStatsManager.getTotalBytes(uuid)
                    availableSize = storageStatsManager.getFreeBytes(uuid)
                }
            }

            // With 100 GB total, 20 GB free and 16 GB required, (20 - 16) / 100 = 0.04, which is
            // below 0.05, so the result is false.
            return 0.05 <= (availableSize - requiredBytes).toFloat() / totalSize
        } else {
            return false
        }
    }

    /**
     * Does nothing if the state file is missing. Listed episodes whose file no longer exists are
     * dropped, and the rest are merged into the current map at 1.0. The update runs in a launched
     * coroutine, so the state may not show it when this returns.
     */
    fun restore() {
       val path = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS)
        val stateFile = File(path, STATE_FILENAME)
        if (stateFile.exists()) {
            val inputStream = FileInputStream(stateFile)
            val inputStreamReader = InputStreamReader(inputStream, Charsets.UTF_8)
            val text = BufferedReader(inputStreamReader, DEFAULT_BUFFER_SIZE).use {
                it.readText()
            }
            val type = object: TypeToken<List<Episode>>(){}.type
            val state = Gson().fromJson<List<Episode>>(text, type)
            viewModelScope.launch {
                viewModelState.update { current ->
                    val downloads = HashMap(current.downloads)
                    for (episode in state) {
                        val file = getFile(episode)
                        if (null != file) {
                            downloads[episode] = 1.0F
                        }
                    }
                    current.copy(downloads = downloads)
                }
            }
        }
    }
    /**
     * Overwrites the state file with only those entries at 1.0 or above, so in-progress and failed
     * (-1) downloads are never persisted.
     */
    fun save() {
        val path = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS)
        val stateFile = File(path, STATE_FILENAME)
        val out = mutableListOf<Episode>()
        for ((episode, fraction) in viewModelState.value.downloads) {
            if (1.0F <= fraction) {
                out.add(episode)
            }
        }
        val json = Gson().toJson(out)
        val outputStream = FileOutputStream(stateFile)
        val outputStreamWriter = OutputStreamWriter(outputStream, Charsets.UTF_8)
        val bufferedWriter = BufferedWriter(outputStreamWriter, DEFAULT_BUFFER_SIZE)
        bufferedWriter.use {
            it.write(json)
        }
    }
    /**
     * Returns a file only when the state says exactly 1.0 and the file is on disk. Unknown,
     * in-progress and failed episodes give null.
     */
    fun get(episode: Episode): File? {
        if (null != viewModelState.value.downloads[episode]) {
            if (viewModelState.value.downloads[episode] == 1.0F) {
                return getFile(episode)
            }
        }
        return null
    }
    /**
     * Checks the disk alone, ignoring the state map. restore relies on this to drop stale entries.
     */
    fun getFile(episode: Episode): File? {
        val path = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS)
        val file = File(path, downloadFilename(episode))
        if (file.exists()) {
            return file
        } else {
            return null
        }
    }
    /**
     * The file is removed at once, but the entry removal and save run in a coroutine. Because save
     * comes after the update, the written list no longer includes this episode.
     */
    fun delete(episode: Episode) {
        val path = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS)
        val file = File(path, downloadFilename(episode))
        if (file.exists()) {
            file.delete()
        }
        viewModelScope.launch {
            viewModelState.update { current ->
                val downloads = HashMap(current.downloads)
                downloads.remove(episode)
                current.copy(downloads = downloads)
            }
            save()
        }
    }
    /**
     * The key set is read once from the current map. Each delete swaps in a new HashMap rather
     * than changing this one, so the loop still visits every original key.
     */
    fun deleteAll() {
        for (episode in viewModelState.value.downloads.keys) {
            delete(episode)
        }
    }

    /**
     * Uses the last "/"-separated segment of the guid, so "a/b/123" becomes "123.mp3". Episodes
     * whose guids share a last segment map to the same file.
     */
    fun downloadFilename(episode: Episode): String {
        if (episode.guid.contains("/")) {
            return "${episode.guid.split("/").last()}.mp3"
        } else {
            return "${episode.guid}.mp3"
        }
    }
    /**
     * -1 marks a failed download.
     */
    private fun failed(episode: Episode) {
        // Replaces any progress value for the episode and leaves the file on disk untouched.
        viewModelScope.launch {
            viewModelState.update { current ->
                val downloads = HashMap(current.downloads)
                downloads[episode] = -1f
                current.copy(downloads = downloads)
            }
        }
    }

    /**
     * An existing file is deleted first, so a repeated download always restarts from zero. OkHttp
     * runs the callback on its own threads, so every state change is posted through
     * viewModelScope.launch.
     */
    fun download(episode: Episode) {
        val request = Request.Builder().url(episode.url).build()
        val path = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS)
        val tempFile = File(path, downloadFilename(episode))
        if (tempFile.isFile) {
            tempFile.delete()
        }

        viewModelScope.launch {
            viewModelState.update { current ->
                val downloads = HashMap(current.downloads)
                downloads[episode] = 0f
                current.copy(downloads = downloads)
            }
        }

        // If client is null, nothing is enqueued and the entry stays at 0.
        client?.newCall(request)?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure removes whatever partial file exists and marks the download
                // failed.
                tempFile.delete()
                failed(episode)
            }

            override fun onResponse(call: Call, response: Response) {
                var fraction = 0f
                response.use { response ->
                    val body: ResponseBody? = response.body
                    val code = response.code
                    // Non-2xx responses or a missing body write nothing to disk and mark the
                    // download failed.
                    if (code < 200 || code >= 300 || null == body) {
                        failed(episode)
                    } else {
                        // contentLength() is -1 when the length is unknown, so totalBytes is then
                        // not above 0.
                        val totalBytes = body.contentLength().toFloat()
                        val byteStream = body.byteStream()
                        FileOutputStream(tempFile).use {
                            try {
                                var count = 0
                                var length = 0
                                val buffer = ByteArray(BUFFER_LENGTH_BYTES)
                                // The loop reads one buffer ahead, so the read that returns -1
                                // comes right after the final write. That lets the last progress
                                // value in the loop be exactly 1.0.
                                length = byteStream.read(buffer)
                                while (length >= 0) {
                                    it.write(buffer, 0, length)
                                    count += length
                                    length = byteStream.read(buffer)
                                    // Progress is the bytes written so far divided by the
                                    // Content-Length. 4096 of 8192 bytes gives 0.5. It is capped
                                    // at 1.0 below. Without a Content-Length it stays 0 until the
                                    // end of the body, which is 1.0 either way.
                                    fraction = if (length < 0) 1.0F else if (totalBytes > 0) count.toFloat() / totalBytes else 0F
                                    // count can pass a Content-Length that understates the body,
                                    // so the value is capped before it reaches the state.
                                    val progressFraction = if (fraction > 1.0F) {
                                        1.0F
                                    } else {
                                        fraction
                                    }
                                    // progressFraction is a fresh val on each pass, so every
                                    // launched update carries the value from its own chunk.
                                    viewModelScope.launch {
                                        viewModelState.update { current ->
                                            val downloads = HashMap(current.downloads)
                                            downloads[episode] = progressFraction
                                            current.copy(downloads = downloads)
                                        }
                                        // save runs after the update in the same coroutine, so the
                                        // saved list already includes this completed episode.
                                        if (1.0F == progressFraction) {
                                            save()
                                        }
                                    }
                                }
                            } catch (e: IOException) {
                                // A read or write error marks the download failed. The partially
                                // written file stays in place, but get ignores it because its
                                // entry is not 1.0.
                                failed(episode)
                            } finally {
                                it.flush()
                                it.close()
                            }
                        }
                    }
                }
            }
        })
    }
}
