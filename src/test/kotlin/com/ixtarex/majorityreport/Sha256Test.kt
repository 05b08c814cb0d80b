/*
 * Checks that sha256 gives the unpadded base64url digest that PKCE's S256 method uses as the code
 * challenge.
 */
package com.ixtarex.majorityreport

import org.junit.Assert.assertEquals
import org.junit.Test

class Sha256Test {
    @Test
    fun codeChallengeIsTheS256OfTheVerifier() {
        // RFC 7636, appendix B.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", sha256("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"))
    }
}
