/*
 * Suspending function whose only step is calling the supplied failure callback.
 */
package com.ixtarex.majorityreport

suspend fun getMembershipOnResponseFailure(
    onFailure: () -> Unit,
) {
    onFailure()
}
