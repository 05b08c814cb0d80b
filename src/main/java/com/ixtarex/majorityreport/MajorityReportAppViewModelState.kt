/*
 * Only membership must be given, and the name and messages default to empty. toUiState copies all
 * three fields into the UI state, renaming membership to member.
 */
package com.ixtarex.majorityreport

import com.ixtarex.majorityreport.models.Membership
import com.ixtarex.majorityreport.models.Message

/**
 * The app view model's own state; membership stays null until a login or restore sets it.
 */
data class MajorityReportAppViewModelState(
    val membership: Membership?,
    val im_name: String = "",
    val messages: List<Message> = emptyList(),
) {
    fun toUiState(): MajorityReportAppUiState =
        MajorityReportAppUiState(member = membership, im_name = im_name, messages = messages)
}
