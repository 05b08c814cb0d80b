/*
 * Builds the live-show screen from state passed in by the caller: a header with a back button, a
 * LIVE badge and a call button, then either a membership pitch or the members' message list, then
 * a play control for the live stream, and finally, for members, a message composer. Nothing is
 * stored here apart from the remembered permission launcher and interaction sources. Every user
 * action goes out through LiveViewModel, MajorityReportAppViewModel, Player or the navigation
 * lambdas, and the caller supplies the new state. appUiState.member decides which middle section
 * and composer appear. appUiState.im_name decides whether the composer asks for a name or for a
 * message.
 */
package com.ixtarex.majorityreport.ui.live

import android.content.Context
import android.content.pm.PackageManager
import android.media.session.PlaybackState
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.ixtarex.majorityreport.MajorityReportAppUiState
import com.ixtarex.majorityreport.MajorityReportAppViewModel
import com.ixtarex.majorityreport.TrackedScreen
import com.ixtarex.majorityreport.audio.Player
import com.ixtarex.majorityreport.audio.PlayerUiState
import com.ixtarex.majorityreport.ui.theme.mrScheme1
import com.ixtarex.majorityreport.ui.theme.mrScheme2
import compose.icons.FeatherIcons
import compose.icons.feathericons.CornerDownRight
import compose.icons.feathericons.CornerRightDown
import compose.icons.feathericons.PhoneIncoming

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveScreen(viewModel: LiveViewModel,
               uiState: LiveUiState,
               player: Player,
               playerUiState: PlayerUiState,
               appViewModel: MajorityReportAppViewModel,
               appUiState: MajorityReportAppUiState,
               onBack: () -> Unit,
               onBecome: () -> Unit,
               onLogin: () -> Unit) {
    // Called first, unconditionally, with a fixed screen name, so it runs on every composition of
    // this screen whichever branch follows.
    TrackedScreen("LiveScreen")
    // The launcher must be registered during composition, not inside the click handler, so it is
    // created here on every composition. When the user grants CALL_PHONE the call starts at once.
    // A denial does nothing, so pressing Call again asks again.
    val callPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if(granted) {
            viewModel.call()
        }
    }
    // The children are stacked top to bottom. The weighted Spacer and the weighted message column
    // below share out any height left after the fixed-size rows.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Only hands control back through onBack. No state is cleared or saved here.
        IconButton(onClick = {
            onBack()
        },
            content = { Icon(Icons.Default.ArrowBack, contentDescription = null) })

        // Header row: the LIVE badge on the left and the Call button filling the width that is
        // left.
        Column(modifier = Modifier,
               verticalArrangement = Arrangement.Top,
               horizontalAlignment = Alignment.Start) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The badge is clipped to rounded corners before the background is drawn, so the
                // mrScheme1 fill follows the 8 dp corners. The padding comes first, so it stays
                // outside the coloured area.
                Column(modifier = Modifier
                    .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 0.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(mrScheme1),
                       verticalArrangement = Arrangement.Top,
                       horizontalAlignment = Alignment.Start) {
                    // Uses the Material 2 Text, unlike the Material 3 Text used elsewhere, because
                    // it takes fontWeight directly alongside the Material 3 titleLarge style.
                    androidx.compose.material.Text(text = "LIVE",
                        modifier = Modifier.padding(8.dp),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.ExtraBold,
                        color = Color.White)
                }

                // LocalContext.current can only be read during composition, so the context is
                // captured here for the non-composable click handler below.
                val ctx: Context = LocalContext.current

                // If CALL_PHONE is already granted, viewModel.call() runs immediately. Otherwise
                // the permission dialog is shown, and the launcher callback above makes the same
                // call only on a grant. In both cases the call itself is handled by the view
                // model.
                Button(onClick = {
                    if (ContextCompat.checkSelfPermission(
                            ctx,
                            android.Manifest.permission.CALL_PHONE
                        ) == PackageManager.PERMISSION_GRANTED) {
                        viewModel.call()
                    } else {
                        callPermissionLauncher.launch(android.Manifest.permission.CALL_PHONE)
                    }
                },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp).fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = mrScheme2,
                    contentColor = Color.White),
                    content = {Icon(FeatherIcons.PhoneIncoming, contentDescription = null, modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 8.dp, bottom = 0.dp)) ; Text("Call") })
            }
        }

        // Non-members get the pitch instead of the message list. The member check at 171 is the
        // exact opposite, so exactly one of the two sections is composed.
        if(appUiState.member == null) {
            // The weighted Spacer takes the spare height, pushing the pitch text and buttons down
            // towards the play control.
            Spacer(modifier = Modifier.weight(1f))
            Text("Members can send Alex and the crew messages during the live show!",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(16.dp),
                textAlign = TextAlign.Center)
            // Groups the Become and Log in buttons so they can be centred as a block. Each only
            // calls its navigation lambda.
            Column(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Button(onClick = {
                    onBecome()
                },
                    colors = ButtonDefaults.buttonColors(containerColor = mrScheme2,
                        contentColor = Color.White),
                    content = {Icon(FeatherIcons.CornerDownRight, contentDescription = null, modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 8.dp, bottom = 0.dp)) ;Text("Become a Member") })
                Text("Already a member?",
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(start = 0.dp, top = 16.dp, end = 0.dp, bottom = 8.dp),
                    textAlign = TextAlign.Center)
                Button(onClick = {
                    onLogin()
                },
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally),
                    colors = ButtonDefaults.buttonColors(containerColor = mrScheme2,
                        contentColor = Color.White),
                    content = { Icon(FeatherIcons.CornerRightDown, contentDescription = null, modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 8.dp, bottom = 0.dp)) ;Text(text = "Log in") } )
            }
        }

        // The member list gets weight 1f, so it takes the free height and scrolls inside it. The
        // play control and composer below stay at the bottom.
        if(appUiState.member != null) {
            Column(
                modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    appUiState.messages.let {
                        // Each row gets the whole messages list plus its index, not a single
                        // message. An empty list simply shows no rows.
                        items(it.size) { index -> LiveMessageItem(it, index) }
                    }
                }
            }
        }

        // For members the player control has no padding, keeping it close to the list and
        // composer. For non-members it gets 16 dp all round.
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(if (appUiState.member != null) {
                0.dp
            } else {
                16.dp
            }),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally) {
            // When an episode is loaded or nothing is loaded, the button says LIVE and switches
            // the player to the live stream.
            when (playerUiState) {


                is PlayerUiState.Live -> {
                    // Compares against the android.media.session.PlaybackState constants. For
                    // example, STATE_PLAYING shows Pause, which calls player.pause().
                    // STATE_BUFFERING or STATE_CONNECTING shows a spinner. Any other state, such
                    // as paused or stopped, shows Play, which starts uiState.url again.
                    when (playerUiState.playbackState) {
                        PlaybackState.STATE_PLAYING ->
                            IconButton(content = { Icon(Icons.Filled.Pause, contentDescription = null) }, onClick = {player.pause()})
                        // While the stream buffers or connects, the spinner itself is the button,
                        // sized 48 dp to match. Tapping it calls player.stop() rather than pause.
                        PlaybackState.STATE_BUFFERING, PlaybackState.STATE_CONNECTING -> IconButton(content = { CircularProgressIndicator(modifier = Modifier.size(48.dp)) }, modifier = Modifier.size(48.dp), onClick = {player.stop()})
                        else ->IconButton(content = { Icon(Icons.Filled.PlayArrow, contentDescription = null) }, onClick = {player.playLiveUrl(uiState.url)})
                    }
                }
                is PlayerUiState.Episode ->
                    IconButton(content = { Column { Icon(Icons.Filled.PlayArrow, contentDescription = null) ; Text(text = "LIVE", style = MaterialTheme.typography.labelSmall)} }, onClick = {player.playLiveUrl(uiState.url)})

                is PlayerUiState.Empty ->
                    IconButton(content = { Column { Icon(Icons.Filled.PlayArrow, contentDescription = null) ; Text(text = "LIVE", style = MaterialTheme.typography.labelSmall)} }, onClick = {player.playLiveUrl(uiState.url)})
            }
        }

        // From here on only members see the composer, which has two stages. First the name field,
        // until appUiState.im_name is non-empty. Then the message field.
        if(appUiState.member != null) {
            // Read once during composition, because the keyboard-action lambdas below cannot read
            // composition locals. The same manager clears focus after the name is set and after a
            // send.
            val focusManager = LocalFocusManager.current
            // The app-level name decides the stage, while the field edits uiState.im_name, a
            // separate screen-level draft. Typing therefore never switches stages; only setIMName
            // on Done can.
            if(appUiState.im_name.isEmpty()) {
                // Remembered so the same source survives recomposition. It is shared by the
                // decoration box and the border container.
                val interactionSource = remember { MutableInteractionSource() }
                // The typed text is white in dark theme and black in light theme, because
                // BasicTextField applies no theme colour to its text.
                val focusColor = if(isSystemInDarkTheme()) { Color.White } else { Color.Black }
                val textFieldColors = TextFieldDefaults.outlinedTextFieldColors()
                    // A BasicTextField with an outlined decoration box is used instead of
                    // OutlinedTextField, so padding and minimum height can be set here. Each
                    // keystroke goes to viewModel.onIMValueChanged. Only Done copies the draft
                    // into the app view model with setIMName and then clears focus.
                    BasicTextField(
                        value = uiState.im_name,
                        modifier = Modifier
                            .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 0.dp)
                            .defaultMinSize(minHeight = 32.dp)
                            .fillMaxWidth(),
                        enabled = true,
                        singleLine = false,
                        maxLines = 1,
                        textStyle = TextStyle(
                            color = focusColor,
                            textAlign = TextAlign.Left
                        ),
                        keyboardOptions = KeyboardOptions.Default.copy(
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(onDone = {
                            appViewModel.setIMName(uiState.im_name)
                            focusManager.clearFocus()
                        }),
                        onValueChange = { newText -> viewModel.onIMValueChanged(newText) },
                        decorationBox = { innerTextField ->
                            TextFieldDefaults.OutlinedTextFieldDecorationBox(
                                value = uiState.im_name,
                                innerTextField = innerTextField,
                                enabled = true,
                                singleLine = false,
                                visualTransformation = VisualTransformation.None,
                                interactionSource = interactionSource,
                                placeholder = { Text("Your name") },
                                colors = textFieldColors,
                                contentPadding = PaddingValues(8.dp),
                                container = {
                                    TextFieldDefaults.OutlinedBorderContainerBox(
                                        enabled = true,
                                        isError = false,
                                        interactionSource = interactionSource,
                                        colors = textFieldColors
                                    )
                                }
                            )
                        }
                    )
            } else {
                // While a send is in progress, the spinner replaces the whole composer, the
                // Sending as button included. No second message can be typed or sent until
                // isSending turns false.
                if (uiState.isSending) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = 0.dp,
                                top = 0.dp,
                                end = 0.dp,
                                bottom = 16.dp
                            ),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(color = mrScheme2)
                    }
                } else {
                    // Same remembered interaction source, colours and theme-based text colour as
                    // in the name stage, created again here because this is a separate branch.
                    val interactionSource = remember { MutableInteractionSource() }
                    val textFieldColors = TextFieldDefaults.outlinedTextFieldColors()
                    val focusColor = if(isSystemInDarkTheme()) { Color.White } else { Color.Black }
                    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        // A transparent button showing the current name. Tapping it calls
                        // appViewModel.resetIMName. If that leaves appUiState.im_name empty, the
                        // name field from the first stage comes back.
                        Button(
                            onClick = {appViewModel.resetIMName()},
                            content = { Text("Sending as ${appUiState.im_name}") }, colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = focusColor))
                    }
                    // Up to five visible lines, with the keyboard's Send action in place of Done.
                    // Each edit goes to viewModel.onValueChanged, so uiState.message always holds
                    // the current draft.
                    BasicTextField(
                        value = uiState.message,
                        modifier = Modifier
                            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 8.dp)
                            .defaultMinSize(minHeight = 32.dp)
                            .fillMaxWidth(),
                        enabled = true,
                        singleLine = false,
                        maxLines = 5,
                        textStyle = TextStyle(
                            color = focusColor,
                            textAlign = TextAlign.Left
                        ),
                        keyboardOptions = KeyboardOptions.Default.copy(
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Send
                        ),
                        keyboardActions = KeyboardActions(onSend = {
                            viewModel.startSending()
                            appViewModel.send(
                                uiState.message,
                                {
                                    // The first callback clears the draft message and drops focus.
                                    // The second puts the typed text back, so it stays in the
                                    // field, and drops focus.
                                    viewModel.onValueChanged("")
                                    focusManager.clearFocus()
                                },
                                {
                                    // uiState here is the state this composition received when the
                                    // lambda was built. The text restored is therefore the exact
                                    // message that was passed to send, even if the field has been
                                    // cleared since.
                                    viewModel.onValueChanged(uiState.message)
                                    focusManager.clearFocus()
                                })
                        }),
                        onValueChange = { newText -> viewModel.onValueChanged(newText) },
                        decorationBox = { innerTextField ->
                            TextFieldDefaults.OutlinedTextFieldDecorationBox(
                                value = uiState.message,
                                innerTextField = innerTextField,
                                enabled = true,
                                singleLine = false,
                                visualTransformation = VisualTransformation.None,
                                interactionSource = interactionSource,
                                placeholder = { Text("Message") },
                                colors = textFieldColors,
                                contentPadding = PaddingValues(8.dp),
                                container = {
                                    TextFieldDefaults.OutlinedBorderContainerBox(
                                        enabled = true,
                                        isError = false,
                                        interactionSource = interactionSource,
                                        colors = textFieldColors
                                    )
                                }
                            )
                        }
                    )
                }
            }
        }
    }
}
