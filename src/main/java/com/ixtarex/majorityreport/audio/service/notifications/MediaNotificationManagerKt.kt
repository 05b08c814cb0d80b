package com.ixtarex.majorityreport.audio.service.notifications

/**
 * Posting with one fixed ID replaces the earlier notification rather than adding another.
 */
val NOTIFICATION_ID = 413
