/*
 * One feed episode: its identity, text, publish date, length in seconds and media URL.
 */
package com.ixtarex.majorityreport.models

import java.util.Date

data class Episode(
    var guid: String,
    var title: String,
    var description: String,
    var date: Date,
    var seconds: Int,
    var url: String,
    var type: String?
)
