package com.ixtarex.majorityreport

import com.ixtarex.majorityreport.models.Membership
import com.ixtarex.majorityreport.models.Message

/**
 * A null member means nobody is logged in.
 */
data class MajorityReportAppUiState(
    val member: Membership?,
    val im_name: String,
    val messages: List<Message>,
)
