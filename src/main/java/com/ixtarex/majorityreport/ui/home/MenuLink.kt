/*
 * Holds a label and a URL string, compared by both values.
 */
package com.ixtarex.majorityreport.ui.home

data class MenuLink(
    val label: String,
    val url: String,
)
