/*
 * Pairs message text with an Instant; both properties are mutable vars.
 */
package com.ixtarex.majorityreport.models

import java.time.Instant

data class Message(
    var text: String,
    var date: Instant
)
