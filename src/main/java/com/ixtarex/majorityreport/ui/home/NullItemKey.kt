/*
 * A key function that ignores its item and always returns null.
 */
package com.ixtarex.majorityreport.ui.home

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
