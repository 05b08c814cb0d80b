package com.ixtarex.majorityreport.ui.live

/**
 * the ViewModel's mutable state. The LiveViewModel internally
 * stores its state using this class and it can be converted to [LiveUiState] when
 * needed.
 */
internal data class LiveViewModelState(
    val url: String,
    var message: String = "",
    var isSending: Boolean = false,
    var messages: List<String> =emptyList<String>(),
    var im_name: String = "",
) {
    /**
     * messages is left out: the UI state carries only url, message, isSending and im_name.
     */
    fun toUiState(): LiveUiState =
        LiveUiState.Live(url, message, isSending, im_name)
}
