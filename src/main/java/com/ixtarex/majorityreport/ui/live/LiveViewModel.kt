/*
 * Keeps the Live screen's editable state in a MutableStateFlow of LiveViewModelState and exposes
 * it as LiveUiState through toUiState. Each setter changes that state atomically with update and
 * copy, and call starts a phone intent for the call-in number.
 */
package com.ixtarex.majorityreport.ui.live

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

val LIVE_CALL_RESULT = 123434

var LIVE_URL = "http://live.stream-radio.example:8000/live"

/**
 * The show's call-in number, dialled by the Call button.
 */
var LIVE_CALL_NUMBER = "+15555550100"

class LiveViewModel(private val context: Context) : ViewModel() {
    /**
     * LIVE_URL is read only once, when the ViewModel is built, so later changes to that var do not
     * reach an existing instance.
     */
    private val viewModelState = MutableStateFlow(LiveViewModelState(url = LIVE_URL))

    /**
     * Eagerly keeps the mapping alive for the ViewModel's lifetime, and the seed value makes
     * uiState readable at once.
     */
    val uiState: StateFlow<LiveUiState> = viewModelState
        .map { it.toUiState() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, viewModelState.value.toUiState())

    /**
     * Also ends a send: the screen hands the field its new text when the send is over.
     */
    fun onValueChanged(message: String) {
        viewModelState.update { it.copy(message = message, isSending = false) }
    }

    fun onIMValueChanged(name: String) {
        viewModelState.update { it.copy(im_name = name) }
    }

    fun startSending() {
        viewModelState.update { it.copy(isSending = true) }
    }

    fun call() {
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$LIVE_CALL_NUMBER"))
        // FLAG_ACTIVITY_NEW_TASK lets the call start even when context is not an Activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
