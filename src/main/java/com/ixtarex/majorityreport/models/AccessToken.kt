/*
 * Holds access and refresh tokens with expiry fields; expires_at defaults to 0.
 */
package com.ixtarex.majorityreport.models

data class AccessToken(
    var access_token: String,
    var refresh_token: String,
    var expires_in: Int,
    var expires_at: Long = 0,
)
