/*
 * A shared no-argument callback that does nothing when it is invoked.
 */
package com.ixtarex.majorityreport.ui.episode

internal object EmptyActionC : () -> Unit {
    override fun invoke() = Unit
}
