/*
 * Shows one podcast episode: a back button, its title, length and date, its HTML description with
 * links that open in another app, and rows of download and playback controls. EpisodeScreen reads
 * the episode, download and player states passed in by its caller and never changes them itself.
 * Instead, every button calls a method on Player or Downloads, and any visible change arrives as
 * new state values in a later composition. The helpers above it convert link spans in a plain
 * TextView and format times, playback rates and lengths, and EpisodeScreen uses each of them.
 */
package com.ixtarex.majorityreport.ui.episode

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.support.v4.media.session.PlaybackStateCompat
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Slider
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Forward30
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay30
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import com.ixtarex.majorityreport.R
import com.ixtarex.majorityreport.TrackedScreen
import com.ixtarex.majorityreport.audio.DownloadUiState
import com.ixtarex.majorityreport.audio.Downloads
import com.ixtarex.majorityreport.audio.Player
import com.ixtarex.majorityreport.audio.PlayerUiState
import com.ixtarex.majorityreport.ui.theme.mrScheme2
import java.text.DateFormat

/**
 * Replaces every URLSpan in the view's current text with a ClickableSpan over the same range, so a
 * tap passes the link's URL to onClicked instead of running the span's own click behaviour. If
 * onClicked is null, links still look like links but taps do nothing. It reads text when called,
 * so it must run after the text is set; EpisodeScreen sets the text first on each update.
 */
fun TextView.handleUrlClicks(onClicked: ((String) -> Unit)? = null) {
    // valueOf gives a spannable builder over the text (the same object if the text already is
    // one), so spans can be added and removed in place.
    val strBuilder = SpannableStringBuilder.valueOf(text)
    val urls = strBuilder.getSpans(0, strBuilder.length, URLSpan::class.java)
    // urls is an array collected before the loop, so adding ClickableSpans inside the loop does
    // not feed back into it. With no links the text is reassigned unchanged.
    for (span in urls) {
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClicked?.invoke(span.url)
            }
        }
        // The new span is placed before the old one is removed because its start and end are read
        // from the old span, and those positions are no longer available once removeSpan runs.
        // INCLUSIVE_EXCLUSIVE only matters if the text is edited later: text inserted at the start
        // joins the span, and text inserted at the end does not.
        strBuilder.setSpan(
            clickableSpan,
            strBuilder.getSpanStart(span),
            strBuilder.getSpanEnd(span),
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        strBuilder.removeSpan(span)
    }
    text = strBuilder
    // Without LinkMovementMethod the TextView does not route touches to ClickableSpans, so the
    // rewired links would not respond.
    movementMethod = LinkMovementMethod.getInstance()
}

/**
 * Shows a millisecond count as hh:mm:ss text.
 */
@Composable
fun PlayerTime(
    milliseconds: Int,
){
    Text(millisecondsToString(milliseconds))
}

/**
 * Builds a zero-padded hh:mm:ss string from milliseconds. For example, 3 723 456 gives 3 723 total
 * seconds: hours 1, minutes 62 % 60 = 2 and seconds 3, so the result is "01:02:03".
 */
fun millisecondsToString(milliseconds: Int): String {
    // Integer division drops the milliseconds, so 59 999 counts as 59 seconds and anything under 1
    // 000 shows as "00:00:00".
    val totalSeconds = milliseconds / 1000

    var hourS = (totalSeconds / 3600).toString()
    var minuteS = (totalSeconds / 60 % 60).toString()
    var secondS = (totalSeconds % 60).toString()

    // Padding adds at most one zero, to parts that are a single character. Hours of 100 or more
    // keep all their digits, so 360 000 000 gives "100:00:00".
    if (hourS.length < 2) hourS = "0$hourS"
    if (minuteS.length < 2) minuteS = "0$minuteS"
    if (secondS.length < 2) secondS = "0$secondS"
    return "$hourS:$minuteS:$secondS"
}

/**
 * Drops the decimal part only for whole rates. 1f leaves no remainder and gives "1x", while 1.5f
 * leaves 0.5 and gives "1.5x" through Float's own toString.
 */
fun rateString(rate: Float): String{
    return if (rate % 1f == 0f) {
        "${rate.toInt()}x"
    } else {
        "${rate}x"
    }
}

// Here seconds is whole seconds, and leftover seconds are dropped. For example, 3 900 gives
// "1h 5m", 2 700 gives "45m", and anything under a minute gives "0m".
fun lengthString(seconds: Int): String {
    val hours = seconds / 3600
    val minutes = seconds % 3600 / 60
    return (if (hours>0) ("${hours}h ") else "") + "${minutes}m"
}

/**
 * Draws nothing unless uiState is HasEpisode. The download state is looked up in
 * downloadsUiState.downloads by episode, and the playback state comes from playerUiState. The play
 * button and the time row compare guids, so live position and pause appear only when the player
 * holds this same episode.
 */
@Composable
fun EpisodeScreen(
    player: Player,
    downloads: Downloads,
    downloadsUiState: DownloadUiState,
    playerUiState: PlayerUiState,
    uiState: EpisodeUiState,
    onBack: () -> Unit
) {
    // Called with a fixed name on every composition, before the episode check, so it runs even
    // when nothing else is drawn.
    TrackedScreen("EpisodeScreen")

    // Remembered outside the HasEpisode branch, so the description's scroll position outlives
    // uiState switching away from HasEpisode and back while this composable stays in place.
    val scrollState = rememberScrollState()

    if(uiState is EpisodeUiState.HasEpisode) {
        Column {
            IconButton(onClick = onBack, content = { Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "back"
            )})

            Column(
                modifier = Modifier.padding(start = 16.dp, bottom = 16.dp, end = 16.dp, top = 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(uiState.episode.title, fontWeight = FontWeight.Bold)

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // A short date format in the device's default locale, built again on each
                    // recomposition of this Row. The length from lengthString goes on the left and
                    // the formatted date on the right.
                    val format = DateFormat.getDateInstance(DateFormat.SHORT)

                    Text(lengthString(uiState.episode.seconds))
                    Text(format.format(uiState.episode.date))
                }

                // The description goes into a classic TextView because HtmlCompat turns its HTML
                // into spans. weight 0.6 gives the view a share of the column's remaining height,
                // and verticalScroll lets a long description scroll inside it. update runs after
                // creation and again on later recompositions, each time rebuilding the text from
                // HTML before rewiring links. That order matters because handleUrlClicks only
                // finds the URLSpans that fromHtml has just produced. Each tapped link starts an
                // ACTION_VIEW activity for its URL.
                AndroidView(
                    modifier = Modifier
                        .weight(0.6f, fill = true)
                        .verticalScroll(scrollState),
                    factory = { context -> TextView(context) },
                    update = {
                        it.text = HtmlCompat.fromHtml(uiState.episode.description, HtmlCompat.FROM_HTML_MODE_COMPACT)
                        it.handleUrlClicks { url ->
                            it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                        if (it.context.resources.configuration.uiMode and
                            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
                        ) {
                            // Only night mode forces white text; in day mode the TextView keeps
                            // its default colour. The link colour is set in both modes.
                            it.setTextColor(android.graphics.Color.WHITE)
                        }
                        it.setLinkTextColor(mrScheme2.toArgb())
                    }
                )

                // Controls row: download status, back 30, play or pause, forward 30 and rate. The
                // three dialog flags are remembered inside this Row, so each dialog's open state
                // belongs to this screen and resets when the Row leaves composition.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceAround,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Set by tapping the completed-download icon. Only Confirm deletes; Dismiss
                    // and a tap outside the dialog just close it.
                    var openDialog by remember { mutableStateOf(false) }
                    if (openDialog) {
                        AlertDialog(
                            title = { Text("Delete episode?")},
                            text = { Text("Delete this episode from app?")},
                            onDismissRequest = { openDialog = false },
                            confirmButton = {
                                Button(onClick = {
                                    downloads.delete(uiState.episode)
                                    openDialog = false
                                }) {
                                    Text("Confirm")
                                }
                            },
                            dismissButton = {
                                Button(onClick = { openDialog = false }) {
                                    Text("Dismiss")
                                }
                            }
                        )
                    }

                    // Set by tapping the error icon. Retry starts the download again, Delete
                    // removes it, and either choice closes the dialog; a tap outside does neither.
                    var errorDialog by remember { mutableStateOf(false) }
                    if (errorDialog) {
                        AlertDialog(
                            title = { Text("Delete or retry download?")},
                            text = { Text("Delete this episode from app, or retry download?")},
                            onDismissRequest = { errorDialog = false },
                            confirmButton = {
                                Button(onClick = {
                                    downloads.download(uiState.episode)
                                    errorDialog = false
                                }) {
                                    Text("Retry")
                                }
                            },
                            dismissButton = {
                                Button(onClick = {
                                    downloads.delete(uiState.episode)
                                    errorDialog = false
                                }) {
                                    Text("Delete")
                                }
                            }
                        )
                    }

                    // Opened when canDownload refuses a new download. It only informs the user and
                    // has no action besides closing.
                    var spaceDialog by remember { mutableStateOf(false) }
                    if (spaceDialog) {
                        AlertDialog(
                            title = { Text("Not enough apace!")},
                            text = { Text("Please free up space.")},
                            onDismissRequest = { spaceDialog = false },
                            confirmButton = {
                                Button(onClick = { spaceDialog = false }) {
                                    Text("Dismiss")
                                }
                            }
                        )
                    }

                    // The map value for each episode encodes download state: 1f is complete, -1f
                    // is failed, a missing entry is not downloaded, and any other value is
                    // progress. For example, 0.25f reaches the else branch and draws a
                    // quarter-filled ring. Matching is by equality, so 0.99999f still counts as
                    // progress, not complete.
                    when (downloadsUiState.downloads[uiState.episode]) {
                        // Each status icon uses the same 3 dp offset and 36 dp size as the
                        // playback icons, so the buttons in the row line up.
                        1f -> IconButton(onClick = { openDialog = true },
                            content = {
                                Icon(
                                    Icons.Filled.CheckCircle,
                                    contentDescription ="download completed",
                                    tint = mrScheme2,
                                    modifier = Modifier.offset(3.dp, 3.dp).size(36.dp),
                                )
                            })
                        -1f -> IconButton(onClick = { errorDialog = true },
                            content = {
                                Icon(
                                    Icons.Filled.Warning,
                                    contentDescription ="download error",
                                    tint = mrScheme2,
                                    modifier = Modifier.offset(3.dp, 3.dp).size(36.dp),
                                )
                            })
                        null -> {
                            IconButton(onClick = {
                                if (downloads.canDownload(200000000L)) {
                                    downloads.download(uiState.episode)
                                } else{
                                    spaceDialog = true
                                }
                            }, content = {
                                Icon(
                                    ImageVector.vectorResource(R.drawable.file_download),
                                    contentDescription = "",
                                    tint = mrScheme2,
                                    modifier = Modifier.offset(3.dp, 3.dp).size(36.dp),
                                )
                            })
                        }
                        else -> {
                            // The click handler is empty, so a download in progress offers no
                            // action from here. The map is read again inside content. A value of
                            // exactly 0f draws an indeterminate spinner, and any other value fills
                            // the ring by that fraction. The elvis only turns the nullable lookup
                            // into the Float the indicator takes.
                            IconButton(
                                onClick = {},
                                modifier = Modifier.size(48.dp),
                                content = {
                                    val progress = downloadsUiState.downloads[uiState.episode]
                                    if (progress == 0f) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(36.dp).offset(3.dp, 3.dp),
                                            color = mrScheme2
                                        )
                                    } else {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(36.dp).offset(3.dp, 3.dp),
                                            color = mrScheme2,
                                            progress = progress ?: 0f
                                        )
                                    }
                                }
                            )
                        }
                    }

                    // Back 30 and forward 30 call the player whatever is loaded; neither checks
                    // the player state here.
                    IconButton(onClick = { player.backward() }, content = {
                        Icon(
                            Icons.Filled.Replay30,
                            contentDescription ="-30",
                            modifier = Modifier.offset(3.dp, 3.dp).size(36.dp),
                        )
                    })
                    // The check is kept in a Boolean so it can be reused at the rate button.
                    val isEpisode = playerUiState is PlayerUiState.Episode
                    if (isEpisode){
                        val state = playerUiState.playbackState
                        // Pause appears only when this episode is the loaded one and playing.
                        // Buffering or connecting for this episode shows a restart icon that calls
                        // stop. Every other case, including a different episode being loaded,
                        // shows play, which loads this screen's episode.
                        if (playerUiState.episode.guid == uiState.episode.guid && state == PlaybackStateCompat.STATE_PLAYING) {
                            IconButton(onClick = { player.pause() }, content = {
                                Icon(
                                    Icons.Filled.Pause,
                                    contentDescription ="pause",
                                    modifier = Modifier.offset(3.dp, 3.dp).size(36.dp),
                                )
                            })
                        } else if (playerUiState.episode.guid == uiState.episode.guid && (state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_CONNECTING)) {
                                // The restart icon calls stop, not playEpisode. Play returns to
                                // this slot only once the player reports a state other than
                                // buffering or connecting for this episode.
                                IconButton(onClick = { player.stop() }, modifier = Modifier.size(48.dp), content = {
                                    Icon(
                                        Icons.Filled.RestartAlt,
                                        contentDescription ="replay"
                                    )
                            })
                        } else {
                            // Covers a different loaded episode, and this episode in any state
                            // other than playing, buffering or connecting, such as paused. Each
                            // case passes this screen's episode to playEpisode.
                            IconButton(onClick = { player.playEpisode(uiState.episode) }, content = {
                                Icon(
                                    Icons.Filled.PlayArrow,
                                    contentDescription =
                                        "play",
                                    modifier = Modifier
                                        .offset(3.dp, 3.dp)
                                        .size(36.dp),
                                )
                            })
                        }
                    } else if (playerUiState is PlayerUiState.Live) {
                        // The Live and Empty states show the same play button, so a tap calls
                        // playEpisode with this episode whether a live stream or nothing is
                        // loaded. Any other player state draws no button in this slot.
                        IconButton(onClick = { player.playEpisode(uiState.episode) }, content = {
                            Icon(
                                Icons.Filled.PlayArrow,
                                contentDescription =
                                    "play",
                                modifier = Modifier
                                    .offset(3.dp, 3.dp)
                                    .size(36.dp),
                            )
                        })
                    } else if (playerUiState is PlayerUiState.Empty){
                        IconButton(onClick = { player.playEpisode(uiState.episode) }, content = {
                            Icon(
                                Icons.Filled.PlayArrow,
                                contentDescription =
                                    "play",
                                modifier = Modifier
                                    .offset(3.dp, 3.dp)
                                    .size(36.dp),
                            )
                        })
                    }
                    IconButton(onClick = { player.forward() }, content = {
                        Icon(
                            Icons.Filled.Forward30,
                            contentDescription ="+30",
                            modifier = Modifier.offset(3.dp, 3.dp).size(36.dp),
                        )
                    })
                    // Only the Episode state connects the rate button to toggleRate. Live and
                    // Empty still show their current rate as text, but their click handlers do
                    // nothing.
                    if (isEpisode) {
                        IconButton(onClick = { player.toggleRate() }, content = {
                            Text(
                                modifier = Modifier.width(48.dp),
                                text = rateString(playerUiState.rate), color = mrScheme2, textAlign = TextAlign.Center, fontWeight = FontWeight.Bold, fontSize = 14.sp, )
                        })
                    } else if (playerUiState is PlayerUiState.Live) {
                        IconButton(onClick = { }, content = {
                            Text(
                                modifier = Modifier.width(48.dp),
                                text = rateString(playerUiState.rate), color = mrScheme2, textAlign = TextAlign.Center, fontWeight = FontWeight.Bold, fontSize = 14.sp, )
                        })
                    } else if (playerUiState is PlayerUiState.Empty){
                        IconButton(onClick = { }, content = {
                            Text(
                                modifier = Modifier.width(48.dp),
                                text = rateString(playerUiState.rate), color = mrScheme2, textAlign = TextAlign.Center, fontWeight = FontWeight.Bold, fontSize = 14.sp, )
                        })
                    }
                }

                // Time row: elapsed time, seek slider and total time.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The player's position is shown only when it holds this screen's episode,
                    // matched by guid. Otherwise the slider is disabled at 0, and the labels show
                    // "00:00:00" and this episode's own length.
                    if (playerUiState is PlayerUiState.Episode) {
                        if (playerUiState.episode.guid == uiState.episode.guid) {
                            // elapsed and duration go through millisecondsToString, so they are
                            // treated as milliseconds.
                            PlayerTime(playerUiState.elapsed)
                            // Slider's default range is 0 to 1, so position is a fraction of the
                            // duration. Each drag step calls slide with the new fraction, and
                            // slideComplete runs once when the gesture ends.
                            Slider(
                                modifier = Modifier
                                    .padding(0.dp)
                                    .fillMaxWidth(0.7f),
                                value = playerUiState.position,
                                onValueChange = { player.slide(it) },
                                colors = SliderDefaults.colors(
                                    thumbColor = mrScheme2,
                                    activeTrackColor = mrScheme2
                                ),
                                onValueChangeFinished = { player.slideComplete() }
                            )
                            PlayerTime(playerUiState.duration)
                        } else {
                            // A different episode is loaded, so the slider is inert and only this
                            // episode's length is shown.
                            PlayerTime(0)
                            Slider(
                                modifier = Modifier
                                    .padding(0.dp)
                                    .fillMaxWidth(0.7f),
                                value = 0f,
                                onValueChange = {},
                                enabled = false,
                                colors = SliderDefaults.colors(
                                    thumbColor = mrScheme2,
                                    activeTrackColor = mrScheme2
                                )
                            )
                            // seconds * 1000 converts the episode length to the milliseconds
                            // PlayerTime expects; for example, 2 700 seconds gives 2 700 000 and
                            // shows "00:45:00".
                            PlayerTime((uiState.episode.seconds * 1000))
                        }
                    } else if (playerUiState is PlayerUiState.Live) {
                        // Live mirrors the inactive layout of the different-episode case, showing
                        // this episode's length but no position.
                        PlayerTime(0)
                        Slider(
                            modifier = Modifier
                                .padding(0.dp)
                                .fillMaxWidth(0.7f),
                            value = 0f,
                            onValueChange = {},
                            enabled = false,
                            colors = SliderDefaults.colors(
                                thumbColor = mrScheme2,
                                activeTrackColor = mrScheme2
                            )
                        )
                        PlayerTime((uiState.episode.seconds * 1000))
                    } else if (playerUiState is PlayerUiState.Empty){
                        // Empty uses the same inactive layout, with zero elapsed time, a disabled
                        // slider and the episode's own length.
                        PlayerTime(0)
                        Slider(
                            modifier = Modifier
                                .padding(0.dp)
                                .fillMaxWidth(0.7f),
                            value = 0f,
                            onValueChange = {},
                            enabled = false,
                            colors = SliderDefaults.colors(
                                thumbColor = mrScheme2,
                                activeTrackColor = mrScheme2
                            )
                        )
                        PlayerTime((uiState.episode.seconds * 1000))
                    }

                }
            }
        }
    }
}
