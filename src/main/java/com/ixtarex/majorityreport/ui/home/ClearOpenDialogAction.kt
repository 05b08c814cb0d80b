/*
 * Sets the captured dialog-visibility state to false when invoked, hiding that dialog.
 */
package com.ixtarex.majorityreport.ui.home

import androidx.compose.runtime.MutableState

private class ClearOpenDialogAction(private val openDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        openDialog.value = false
    }
}
