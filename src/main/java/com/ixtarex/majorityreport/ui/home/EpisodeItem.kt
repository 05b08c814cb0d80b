/*
 * Draws the row for one position of the episode list. The text column is weighted to take all the
 * width left after the optional icon, so the icon sits at the end. A tap anywhere on the row goes
 * through EpisodeClickAction with the callback and that episode. The marker compares guids, so an
 * episode object rebuilt by a refresh is still marked while the player holds the same guid.
 */
package com.ixtarex.majorityreport.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixtarex.majorityreport.audio.PlayerUiState
import com.ixtarex.majorityreport.models.Episode
import com.ixtarex.majorityreport.ui.episode.lengthString
import com.ixtarex.majorityreport.ui.theme.mrScheme2
import java.text.DateFormat

/**
 * One feed row: title, date and length. The episode loaded in the player is marked with a headset.
 */
@Composable
fun episodeItem(episodes: List<Episode>, playerUiState: PlayerUiState, onEpisode: (Episode) -> Unit, index: Int) {
    // index must lie inside episodes, or this lookup throws.
    val episode = episodes[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = EpisodeClickAction(onEpisode, episode))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(episode.title, fontWeight = FontWeight.Bold)
            // Shows the date in the default locale's short style, then the length from
            // lengthString. Tests expect a length of 3900 seconds to read 1h 5m.
            Text("${DateFormat.getDateInstance(DateFormat.SHORT).format(episode.date)} · ${lengthString(episode.seconds)}")
        }
        // Any other player state, or a different guid, shows no icon.
        if (playerUiState is PlayerUiState.Episode && playerUiState.episode.guid == episode.guid) {
            Icon(Icons.Filled.Headset, contentDescription = "Loaded episode", tint = mrScheme2)
        }
    }
}
