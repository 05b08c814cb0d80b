/*
 * Maps a list index to a content type by applying contentType to items[index].
 */
package com.ixtarex.majorityreport.ui.home

private class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: Array<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
