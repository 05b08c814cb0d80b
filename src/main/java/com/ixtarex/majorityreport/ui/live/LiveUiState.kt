/*
 * Defines the read-only values the Live screen renders; the Live case is built by
 * LiveViewModelState.toUiState.
 */
package com.ixtarex.majorityreport.ui.live

/**
 * UI state for the Live screen.
 */
sealed interface LiveUiState {
    val url: String
    val message: String
    val isSending: Boolean
    val im_name: String

    data class Live(
        override val url: String,
        override val message: String,
        override val isSending: Boolean,
        override val im_name: String,
    ) : LiveUiState

}
