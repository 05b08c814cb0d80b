package com.ixtarex.majorityreport.ui.live

/**
 * Top-level constants, readable without a LiveViewModel instance.
 */
val LIVE_CALL_RESULT = 123434

val LIVE_URL = "http://live.stream-radio.example:8000/live"
