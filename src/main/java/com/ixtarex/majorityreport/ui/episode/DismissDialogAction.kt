/*
 * A no-argument callback that closes a dialog by setting its shown flag to false.
 */
package com.ixtarex.majorityreport.ui.episode

import androidx.compose.runtime.MutableState

internal class DismissDialogAction(
    private val openDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openDialog.value = false
    }
}
