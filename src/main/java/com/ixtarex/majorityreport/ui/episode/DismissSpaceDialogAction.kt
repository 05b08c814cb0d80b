/*
 * A no-argument callback that hides the space dialog by setting its flag to false.
 */
package com.ixtarex.majorityreport.ui.episode

import androidx.compose.runtime.MutableState

internal class DismissSpaceDialogAction(
    private val spaceDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        spaceDialog.value = false
    }
}
