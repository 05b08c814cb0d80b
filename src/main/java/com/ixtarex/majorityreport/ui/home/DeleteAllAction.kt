/*
 * When invoked as a no-argument callback, calls deleteAll on the downloads, then the view model's
 * toggleDownloads, and finally sets the shared dialog state to false.
 */
package com.ixtarex.majorityreport.ui.home

import androidx.compose.runtime.MutableState

import com.ixtarex.majorityreport.audio.Downloads

internal class DeleteAllAction(
    private val downloads: Downloads,
    private val viewModel: HomeViewModel,
    private val openDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        downloads.deleteAll()
        viewModel.toggleDownloads()
        openDialog.value = false
    }
}
