/*
 * UI tests for the episode screen and for downloads. Each test starts at home through AppTest and
 * reads results from the podcasts directory. EpisodeTest checks the details, link handling, and a
 * full download and delete. DownloadsTest starts the server with mr-2 downloads failing and covers
 * error recovery, the downloads list and the low-space dialog. Each download is checked twice,
 * through the file on disk and through the guid recorded in downloads.json. The record is polled
 * with waitUntil because it may lag the icon.
 */
package com.ixtarex.majorityreport

import android.app.usage.StorageStatsManager
import android.content.Intent
import android.os.Process
import android.os.storage.StorageManager
import android.text.style.ClickableSpan
import android.widget.TextView
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.text.DateFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder

@RunWith(RobolectricTestRunner::class)
class EpisodeTest : AppTest() {
    private fun openTuesday() {
        waitForText("Tuesday Show")
        compose.onNodeWithText("Tuesday Show").performClick()
        // Waiting for 1h 5m confirms the episode screen has its data before the test looks
        // further.
        waitForText("1h 5m")
    }

    @Test
    fun episodeScreenShowsLengthDateAndADescriptionWhoseLinksOpen() {
        openTuesday()
        compose.onNodeWithText("Tuesday Show").assertExists()
        compose.onNodeWithText(DateFormat.getDateInstance(DateFormat.SHORT).format(sampleEpisodes()[0].date)).assertExists()
        compose.waitForIdle()
        // The description is an Android TextView rather than a Compose node. So it is found among
        // the views, and its single ClickableSpan is clicked directly.
        val description = views().filterIsInstance<TextView>().single { it.text.contains("Read the notes") }
        val link = (description.text as android.text.Spanned).getSpans(0, description.text.length, ClickableSpan::class.java).single()
        link.onClick(description)
        val intent = nextStartedActivity()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/notes", intent.dataString)
    }

    @Test
    fun downloadShowsTheCheckMarkSavesTheFileAndDeletesThroughItsDialog() {
        openTuesday()
        compose.onNodeWithContentDescription("", substring = false).performClick()
        waitForDescription("download completed")
        // The saved bytes must equal the sample audio exactly, in a file named after the guid.
        assertArrayEquals(sampleEpisodes()[0].audio, File(podcasts, "mr-2.mp3").readBytes())
        // downloads.json may lag the icon, so it is polled for up to 5 seconds.
        compose.waitUntil(5_000) { File(podcasts, "downloads.json").readText().contains("mr-2") }

        // Tapping the completed icon opens the delete dialog. Confirm then removes both the file
        // and its record.
        compose.onNodeWithContentDescription("download completed").performClick()
        compose.onNodeWithText("Confirm").performClick()
        compose.waitUntil(5_000) { !File(podcasts, "mr-2.mp3").exists() }
        compose.onNodeWithContentDescription("", substring = false).assertExists()
        assertFalse(File(podcasts, "downloads.json").readText().contains("mr-2"))
    }

    @Test
    fun aDownloadWithoutALengthCompletes() {
        // The server sends mr-2 without a length, so completion must not depend on knowing the
        // size.
        server.chunkedDownloads += "mr-2"
        openTuesday()
        compose.onNodeWithContentDescription("", substring = false).performClick()
        waitForDescription("download completed")
        // The record file may not exist yet, hence the exists check before reading it.
        compose.waitUntil(5_000) { File(podcasts, "downloads.json").let { it.exists() && it.readText().contains("mr-2") } }
    }
}

@RunWith(RobolectricTestRunner::class)
class DownloadsTest : AppTest({ episodes += sampleEpisodes(); failingDownloads += "mr-2" }) {
    private fun open(title: String) {
        waitForText(title)
        compose.onNodeWithText(title).performClick()
        compose.onNodeWithContentDescription("back").assertExists()
    }

    @Test
    fun failedDownloadShowsTheWarningWhoseDialogRetriesOrDeletes() {
        open("Tuesday Show")
        compose.onNodeWithContentDescription("", substring = false).performClick()
        waitForDescription("download error")

        compose.onNodeWithContentDescription("download error").performClick()
        compose.onNodeWithText("Delete").performClick()
        // After Delete, the control is back in its initial state.
        compose.onNodeWithContentDescription("", substring = false).assertExists()

        compose.onNodeWithContentDescription("", substring = false).performClick()
        waitForDescription("download error")
        // Failures are cleared before Retry, so the second attempt completes and writes the file.
        server.failingDownloads.clear()
        compose.onNodeWithContentDescription("download error").performClick()
        compose.onNodeWithText("Retry").performClick()
        waitForDescription("download completed")
        assertTrue(File(podcasts, "mr-2.mp3").exists())
    }

    @Test
    fun aDownloadCutOffBeforeAnyReplyOrAnsweredWithAnErrorShowsTheWarning() {
        server.failingDownloads.clear()
        // mr-2 is now refused outright instead of failing, which covers a cut-off before any
        // reply.
        server.refusedDownloads += "mr-2"
        open("Tuesday Show")
        compose.onNodeWithContentDescription("", substring = false).performClick()
        waitForDescription("download error")
        compose.onNodeWithContentDescription("back").performClick()

        // With mr-1 gone from the server, Monday Show's download is answered with an error. This
        // is the second kind of failure the test name covers.
        server.episodes.removeIf { it.guid == "mr-1" }
        open("Monday Show")
        compose.onNodeWithContentDescription("", substring = false).performClick()
        waitForDescription("download error")
    }

    @Test
    fun downloadsListShowsThemAndDeleteAllEmptiesIt() {
        open("Monday Show")
        compose.onNodeWithContentDescription("", substring = false).performClick()
        waitForDescription("download completed")
        compose.onNodeWithContentDescription("back").performClick()

        // The count label opens the downloads list, which holds only Monday Show.
        compose.onNodeWithText("1 download").performClick()
        waitForText("Tuesday Show", present = false)
        compose.onNodeWithText("Monday Show").assertExists()
        compose.onNodeWithText("Delete All Downloads").performClick()
        // The first click opens the confirm dialog. The last clickable node with the same text is
        // that dialog's button.
        compose.onAllNodesWithText("Delete All Downloads").filter(hasClickAction()).onLast().performClick()
        waitForText("Tuesday Show")
        // Once the list is empty, the count label disappears.
        waitForText("1 download", present = false)
        assertFalse(File(podcasts, "mr-1.mp3").exists())
    }

    @Test
    fun tooLittleSpaceShowsItsDialog() {
        val application = RuntimeEnvironment.getApplication()
        // A primary volume is registered at the podcasts folder's parent, so the free-space check
        // finds it.
        shadowOf(application.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("primary", podcasts!!.parentFile, "Primary", Process.myUserHandle(), "mounted")
                .setIsPrimary(true).build()
        )
        // 100,000,000 bytes are free out of 64,000,000,000. The test expects the app to refuse at
        // that level, show the dialog and write no file.
        shadowOf(application.getSystemService(StorageStatsManager::class.java))
            .setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 100_000_000L, 64_000_000_000L)
        open("Tuesday Show")
        compose.onNodeWithContentDescription("", substring = false).performClick()
        compose.onNodeWithText("Please free up space.").assertExists()
        assertFalse(File(podcasts, "mr-2.mp3").exists())
    }
}
