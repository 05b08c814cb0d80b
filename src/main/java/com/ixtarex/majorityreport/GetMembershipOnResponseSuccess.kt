/*
 * Copies the membership into view model state, then passes it on.
 */
package com.ixtarex.majorityreport

import com.ixtarex.majorityreport.models.Membership
import kotlinx.coroutines.flow.update

suspend fun MajorityReportAppViewModel.getMembershipOnResponseSuccess(
    onSuccess: (Membership) -> Unit,
    membership: Membership,
) {
    viewModelState.update { it.copy(
        membership = membership,
    ) }
    // Runs after the update, so state already holds this membership.
    onSuccess(membership)
}
