/*
 * A shared one-Float callback that discards its argument and does nothing.
 */
package com.ixtarex.majorityreport.ui.episode

internal object IgnoreFloatC : (Float) -> Unit {
    override fun invoke(value: Float) = Unit
}
