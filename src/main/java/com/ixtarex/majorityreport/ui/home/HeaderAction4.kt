/*
 * A no-argument callback that holds no state and does nothing.
 */
package com.ixtarex.majorityreport.ui.home

private object HeaderAction4 : () -> Unit {
    override fun invoke() {}
}
