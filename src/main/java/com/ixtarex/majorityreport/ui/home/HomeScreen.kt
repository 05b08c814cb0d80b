/*
 * Draws the home screen in one of three states taken from HomeUiState: a menu of outside links, an
 * episode feed with search, downloads and live controls, or only the header when there are no
 * episodes. HomeScreen picks the state, and each branch first calls Header, which adds the menu
 * toggle, logo, now-playing shortcut and membership button. Episode lists are drawn by
 * LazyColumnItemsScrollableComponent. User actions go to HomeViewModel, such as search input, menu
 * and downloads toggles, and refresh, or to the navigation callbacks, and the next uiState picks
 * what is drawn.
 */
package com.ixtarex.majorityreport.ui.home

import android.support.v4.media.session.PlaybackStateCompat
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixtarex.majorityreport.MajorityReportAppUiState
import com.ixtarex.majorityreport.R
import com.ixtarex.majorityreport.TrackedScreen
import com.ixtarex.majorityreport.audio.DownloadUiState
import com.ixtarex.majorityreport.audio.Downloads
import com.ixtarex.majorityreport.audio.PlayerUiState
import com.ixtarex.majorityreport.models.Episode
import com.ixtarex.majorityreport.ui.theme.mrScheme1
import com.ixtarex.majorityreport.ui.theme.mrScheme2
import com.ixtarex.majorityreport.ui.theme.mrScheme3

/**
 * Entries appear in the menu in this array order, one row per entry, and each row is looked up by
 * its index.
 */
var menuLinks = arrayOf(
  MenuLink("AM Quickie", "https://newsletter.example/"),
  MenuLink("Merch", "https://shop.podcast.example"),
  MenuLink("Gift Membership", "https://fans.fm/podcast/gift"),
  MenuLink("Discord", "https://discord.gg/podcast"),
  MenuLink("YouTube", "https://youtube.com/podcasthost"),
  MenuLink("Twitch", "https://www.twitch.tv/podcastshow"),
  MenuLink("Twitter", "https://twitter.com/podcastshow"),
  MenuLink("Instagram", "https://www.instagram.com/podcastshow"),
  MenuLink("TikTok", "https://www.tiktok.com/@podcastshow"),
  MenuLink("Facebook", "https://www.facebook.com/podcastshow"),
  MenuLink("Blog", "https://podcast.example/category/blog"),
  MenuLink("Website", "https://podcast.example"),
  MenuLink("About", "https://podcast.example/about"),
  MenuLink("Sponsor Codes", "https://podcast.example/sponsors"),
  MenuLink("FAQ", "https://podcast.example/faq"),
  MenuLink("Terms of Service", "https://podcast.example/terms.html"),
  MenuLink("Privacy Policy", "https://podcast.example/privacy.html")
)

/**
 * If uiState is none of the three checked types, nothing is drawn beyond the TrackedScreen call.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
fun HomeScreen(uiState: HomeUiState,
               appUiState: MajorityReportAppUiState,
               viewModel: HomeViewModel,
               downloads: Downloads,
               downloadsUiState: DownloadUiState,
               playerUiState: PlayerUiState,
               onEpisode: (Episode) -> Unit,
               onLive: () -> Unit,
               onLogin: () -> Unit,
               onMyMembership: () -> Unit,
               onBecome: () -> Unit) {
  TrackedScreen("HomeScreen")

  // The context is captured here because HomeItemContent is called inside the LazyColumn item
  // block.
  val context = LocalContext.current

  if (uiState is HomeUiState.Menu) {
    Column(
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // Header has no container of its own, so its row and membership button stack inside this
      // Column.
      Header(
        uiState = uiState,
        appUiState = appUiState,
        viewModel = viewModel,
        playerUiState = playerUiState,
        onEpisode = onEpisode,
        onBecome = onBecome,
        onMyMembership = onMyMembership
      )

      LazyColumn(
        modifier = Modifier.fillMaxHeight(),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // HomeItemContent returns a function, which is then called with the lazy item scope and
        // the row index; the item count follows the array size.
        items(menuLinks.size) { index ->
          HomeItemContent(menuLinks, context)(this, index)
        }
      }
    }
  } else if (uiState is HomeUiState.HasEpisodes) {
    Column(
      horizontalAlignment = Alignment.Start
    ) {
      Header(
        uiState = uiState,
        appUiState = appUiState,
        viewModel = viewModel,
        playerUiState = playerUiState,
        onEpisode = onEpisode,
        onBecome = onBecome,
        onMyMembership = onMyMembership
      )

      // Used by the text field's callbacks to end editing, since focus cannot be cleared from
      // inside the view model.
      val focusManager = LocalFocusManager.current

      // Remembered so the same source is kept across recompositions; it is shared by the
      // decoration box and its border container.
      val interactionSource = remember { MutableInteractionSource() }
      val colors = TextFieldDefaults.outlinedTextFieldColors()

      // Follows the system dark setting rather than the Material color scheme, so the typed text
      // stays readable against either background.
      val textColor =
        if (isSystemInDarkTheme()) Color.White
        else Color.Black

      // Built from BasicTextField with an outlined decoration, zero content padding and a 32dp
      // minimum height, so it sits lower than a standard outlined field. Each keystroke goes
      // straight to onSearchValueChange, and the keyboard's search and done actions only clear
      // focus.
      BasicTextField(
        value = uiState.searchInput,
        onValueChange = {
          viewModel.onSearchValueChange(it)
          if (it.isEmpty()) {
            // Clear the focus when the input is empty
            focusManager.clearFocus()
          }
        },
        modifier = Modifier
          .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 0.dp)
          .defaultMinSize(minHeight = 32.dp)
          .fillMaxWidth(),
        enabled = true,
        singleLine = true,
        textStyle = TextStyle(color = textColor, textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions.Default.copy(
          keyboardType = KeyboardType.Text,
          imeAction = ImeAction.Search
        ),
        keyboardActions = KeyboardActions(onDone = {
          focusManager.clearFocus()
        }, onSearch = {
          focusManager.clearFocus()
        }),
        decorationBox = { innerTextField ->
          TextFieldDefaults.OutlinedTextFieldDecorationBox(
            value = uiState.searchInput,
            innerTextField = innerTextField,
            enabled = true,
            singleLine = true,
            visualTransformation = VisualTransformation.None,
            interactionSource = interactionSource,
            isError = false,
            placeholder = {},
            contentPadding = PaddingValues(0.dp),
            colors = colors,
            container = {
              TextFieldDefaults.OutlinedBorderContainerBox(
                enabled = true,
                isError = false,
                interactionSource = interactionSource,
                colors = colors
              )
            }
          )
        }
      )

      // When downloadsUiState is any other type, nothing is drawn below the search field in this
      // state.
      if (downloadsUiState is DownloadUiState.Downloads) {

        // uiState.downloads switches the area below the search field between the downloaded
        // episodes and the main feed.
        if (uiState.downloads) {

          // Remembered only inside this branch, so leaving the downloads view and coming back
          // starts with the dialog closed.
          val dialog = remember { mutableStateOf(false) }

          // Ignored if the dialog is not open
          if (dialog.value) {
            // Tapping outside the dialog or pressing Cancel only closes it. Only the confirm
            // button runs DeleteAllAction, which is given the dialog state along with downloads
            // and the view model.
            AlertDialog(
              onDismissRequest = {
                dialog.value = false
              },
              confirmButton = {
                Button(
                  onClick = {
                    DeleteAllAction(downloads, viewModel, dialog)()
                  }
                ) {
                  Text("Delete All Downloads")
                }
              },
              dismissButton = {
                Button(
                  onClick = {
                    dialog.value = false
                  }
                ) {
                  Text("Cancel")
                }
              },
              title = { Text("Delete All Downloads") },
              text = { Text("This will delete all downloaded epiosdes.") }
            )
          }

          // With zero finished downloads the toggle is hidden. In this branch the button is filled
          // with mrScheme2 to show that the downloads view is on.
          if (downloadsUiState.completeDownloadsCount > 0) {
            Button(
              onClick = {
                viewModel.toggleDownloads()
              },
              modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 0.dp)
                .fillMaxWidth(),
              colors = ButtonDefaults.buttonColors(containerColor = mrScheme2, contentColor = Color.White),
              border = BorderStroke(2.dp, mrScheme2),
            ) {
              // Picks the singular label for exactly one item: a count of 1 reads "1 download",
              // and 3 reads "3 downloads".
              if (downloadsUiState.completeDownloadsCount == 1) {
                Text(text = "1 download", textAlign = TextAlign.Center)
              } else {
                Text(
                  text = "${downloadsUiState.completeDownloadsCount} downloads",
                  textAlign = TextAlign.Center
                )
              }
            }
          }

          Column(
            horizontalAlignment = Alignment.Start
          ) {
            // The weight gives the list the height left over after the delete button, which keeps
            // that button at the bottom.
            Column(
              modifier = Modifier.weight(1f)
            ) {
              // Shows completeDownloads from downloadsUiState, not the episode feed.
              LazyColumnItemsScrollableComponent(downloadsUiState.completeDownloads, playerUiState, onEpisode)
            }

            // Opens the confirmation dialog instead of deleting, so each delete needs a second
            // tap.
            if (downloadsUiState.completeDownloadsCount > 0) {
              Button(
                onClick = {
                  dialog.value = true
                },
                modifier = Modifier
                  .padding(horizontal = 16.dp, vertical = 0.dp)
                  .fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = mrScheme1, contentColor = Color.White),
              ) {
                Text(text = "Delete All Downloads")
              }
            }
          }
        } else {
          // Same toggle and label rules as in the downloads view, but drawn with a transparent
          // fill and an mrScheme2 outline to show the view is off.
          if (downloadsUiState.completeDownloadsCount > 0) {
            Button(
              onClick = {
                viewModel.toggleDownloads()
              },
              modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 0.dp)
                .fillMaxWidth(),
              colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = mrScheme2),
              border = BorderStroke(2.dp, mrScheme2),
            ) {
              if (downloadsUiState.completeDownloadsCount == 1) {
                Text(text = "1 download", textAlign = TextAlign.Center)
              } else {
                Text(
                  text = "${downloadsUiState.completeDownloadsCount} downloads",
                  textAlign = TextAlign.Center
                )
              }
            }
          }

          // Pull to refresh, the fade and the live button appear only while the search text is
          // empty. Any text switches to a plain list of the same episodesFeed.
          if (uiState.searchInput.isEmpty()) {

            Column(
              horizontalAlignment = Alignment.Start
            ) {
              Column(
                modifier = Modifier.weight(1f)
              ) {
                // The refreshing flag is read from the view model on each recomposition, which
                // shows or hides the indicator. A pull calls refreshEpisodes.
                val pullRefreshState =
                  rememberPullRefreshState(viewModel.isRefreshing, { viewModel.refreshEpisodes() })
                // Children of this Box are drawn in order, so the indicator and the gradient lie
                // over the list. clipToBounds keeps the indicator from drawing outside the list
                // area.
                Box(modifier = Modifier
                  .pullRefresh(pullRefreshState)
                  .clipToBounds()) {
                  LazyColumnItemsScrollableComponent(
                    uiState.episodesFeed,
                    playerUiState,
                    onEpisode
                  )
                  PullRefreshIndicator(
                    viewModel.isRefreshing,
                    pullRefreshState,
                    Modifier.align(Alignment.TopCenter)
                  )

                  // A 32dp strip that fades from transparent to the theme background, so the list
                  // fades out just above the live button.
                  Box(
                    Modifier
                      .align(Alignment.BottomCenter)
                      .fillMaxWidth()
                      .height(32.dp)
                      .background(
                        Brush.verticalGradient(
                          listOf(
                            Color.Transparent,
                            MaterialTheme.colorScheme.background
                          )
                        )
                      )
                  )
                }
              }

              // uiState.listenLive picks between the button that calls onLive and a button drawn
              // in mrScheme3.
              if (uiState.listenLive) {
                Button(
                  onClick = onLive,
                  modifier = Modifier
                    .padding(16.dp, 0.dp, 16.dp, 8.dp)
                    .height(48.dp)
                    .fillMaxWidth(),
                  colors = ButtonDefaults.buttonColors(containerColor = mrScheme1, contentColor = Color.White)
                ) {
                  Text(text = "Listen Live")
                }
              } else {
                Button(
                  onClick = {

                  },
                  modifier = Modifier
                    .padding(16.dp, 0.dp, 16.dp, 8.dp)
                    .height(48.dp)
                    .fillMaxWidth(),
                  colors = ButtonDefaults.buttonColors(containerColor = mrScheme3, contentColor = Color.White)
                ) {
                  Text(text = "Next is live at 10 am PST 📻", textAlign = TextAlign.Center)
                }
              }
            }

          } else {
            // The feed is drawn without pull to refresh while the search text is not empty.
            LazyColumnItemsScrollableComponent(
              uiState.episodesFeed,
              playerUiState,
              onEpisode
            )
          }
        }
      }
    }
  } else if (uiState is HomeUiState.NoEpisodes) {
    // With no episodes, only the header is shown: no search field, no list and no downloads
    // controls.
    Column(
      horizontalAlignment = Alignment.Start
    ) {
      Header(
        uiState = uiState,
        appUiState = appUiState,
        viewModel = viewModel,
        playerUiState = playerUiState,
        onEpisode = onEpisode,
        onBecome = onBecome,
        onMyMembership = onMyMembership
      )
    }
  }
}

/**
 * Emits a Row and then a Button with no wrapper, so they lay out in whatever container calls it.
 * Every HomeScreen branch calls it inside a Column, where they stack. The rotated menu icon, the
 * logo and the headset slot are spaced with SpaceBetween.
 */
@Composable
fun Header(uiState: HomeUiState,
           appUiState: MajorityReportAppUiState,
           viewModel: HomeViewModel,
           playerUiState: PlayerUiState,
           onEpisode: (Episode) -> Unit,
           onBecome: () -> Unit,
           onMyMembership: () -> Unit) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(
        start = 8.dp,
        top = 16.dp,
        end = 16.dp,
        bottom = 8.dp
      ),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The icon turns 90 degrees while uiState.menu is true, showing that the menu is open. Each
    // tap calls toggleMenu.
    IconButton(
      onClick = { viewModel.toggleMenu() },
      modifier = Modifier
        .rotate(if (uiState.menu) 90f else 0f)
    ) {
      Icon(
        imageVector = Icons.Filled.Menu,
        contentDescription = "Menu button"
      )
    }

    Image(
      painter = painterResource(R.drawable.ic_logo),
      contentDescription = null,
      modifier = Modifier
        .requiredSize(48.dp)
    )

    // The headset button is visible and usable only while an episode has state STATE_PLAYING, and
    // tapping it passes that episode to onEpisode.
    if (playerUiState is PlayerUiState.Episode) {
      if (playerUiState.playbackState == PlaybackStateCompat.STATE_PLAYING) {
        IconButton(
          onClick = {
            onEpisode(playerUiState.episode)
          }
        ) {
          Icon(
            imageVector = Icons.Filled.Headset,
            contentDescription = "Episode button"
          )
        }
      } else {
        // Drawn fully transparent with an empty click handler, the button still takes up its slot,
        // so SpaceBetween leaves the logo in the same place whether or not the headset shows.
        IconButton(
          onClick = { },
          modifier = Modifier
            .alpha(0f)
        ) {
          Icon(
            imageVector = Icons.Filled.Headset,
            contentDescription = "Episode button"
          )
        }
      }
    } else if (playerUiState is PlayerUiState.Empty) {
      // The empty player and live playback get the same hidden placeholder, so the header layout
      // stays the same.
      IconButton(
        onClick = { },
        modifier = Modifier
          .alpha(0f)
      ) {
        Icon(
          imageVector = Icons.Filled.Headset,
          contentDescription = "Episode button"
        )
      }
    } else if (playerUiState is PlayerUiState.Live) {
      IconButton(
        onClick = { },
        modifier = Modifier
          .alpha(0f)
      ) {
        Icon(
          imageVector = Icons.Filled.Headset,
          contentDescription = "Episode button"
        )
      }
    }
  }

  // A non-null member in the app state shows the membership button. Otherwise the Become Member
  // button is shown, and both use the same size and colors.
  if (appUiState.member != null) {
    Button(
      onClick = onMyMembership,
      modifier = Modifier
        .padding(horizontal = 16.dp, vertical = 0.dp)
        .fillMaxWidth(),
      colors = ButtonDefaults.buttonColors(containerColor = mrScheme2, contentColor = Color.White),
    ) {
      Text(text = "My Membership")
    }
  } else {
    Button(
      onClick = onBecome,
      modifier = Modifier
        .padding(horizontal = 16.dp, vertical = 0.dp)
        .fillMaxWidth(),
      colors = ButtonDefaults.buttonColors(containerColor = mrScheme2, contentColor = Color.White),
    ) {
      Text(text = "Become Member")
    }
  }
}

/**
 * A full-width lazy list of episodes, with row content drawn by episodeItem. An empty list gives
 * an empty list with no rows and no placeholder.
 */
@Composable
fun LazyColumnItemsScrollableComponent(
  episodeList: List<Episode>,
  playerUiState: PlayerUiState,
  onEpisode: (Episode) -> Unit) {

  LazyColumn(
    modifier = Modifier
      .fillMaxWidth()
  )
  {
    // Each row gets the whole list plus its index rather than the episode alone, and rows are
    // keyed by position only.
    items(episodeList.size) { index ->
      episodeItem(episodeList, playerUiState, onEpisode, index)
    }
  }
}
