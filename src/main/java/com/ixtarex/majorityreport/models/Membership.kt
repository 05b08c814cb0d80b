/*
 * Bundles a user's feed URL and key with a Plan and timestamps; expires_at and cancelled_at may be
 * null.
 */
package com.ixtarex.majorityreport.models

data class Membership(
    val feed_url: String,
    val feed_key: String,
    val user_uuid: String,
    val created_at: Long,
    val expires_at: Long?,
    val cancelled_at: Long?,
    val plan: Plan
)
