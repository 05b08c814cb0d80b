/*
 * A no-argument callback that holds no state and does nothing.
 */
package com.ixtarex.majorityreport.ui.home

private object HeaderAction3 : () -> Unit {
    override fun invoke() {}
}
