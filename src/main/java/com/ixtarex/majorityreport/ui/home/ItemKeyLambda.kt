/*
 * Turns an index into a key by applying key to items[index].
 */
package com.ixtarex.majorityreport.ui.home

private class ItemKeyLambda(private val key: (Any?) -> Any?, internal val items: Array<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
