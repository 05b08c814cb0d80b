/*
 * Hashes the verifier's ASCII bytes and encodes the digest base64url without padding.
 */
package com.ixtarex.majorityreport

import java.security.MessageDigest
import java.util.Base64

/**
 * PKCE S256 code challenge: the base64url form, without padding, of the verifier's SHA-256.
 */
fun sha256(verifier: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
    // A 32-byte digest is 256 bits, which gives 43 characters once padding is dropped.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
}
