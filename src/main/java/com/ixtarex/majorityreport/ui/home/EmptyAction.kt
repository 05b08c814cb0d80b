/*
 * A single shared no-argument callback whose invocation does nothing.
 */
package com.ixtarex.majorityreport.ui.home

private object EmptyAction : () -> Unit {
    override fun invoke() {}
}
