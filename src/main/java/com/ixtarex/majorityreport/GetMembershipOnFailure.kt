/*
 * Suspending function that only calls the given failure callback, nothing more.
 */
package com.ixtarex.majorityreport

suspend fun getMembershipOnFailure(
    onFailure: () -> Unit,
) {
    onFailure()
}
