/*
 * Records a sent message, stamped with the current instant, at the end of the list, then runs the
 * callback.
 */
package com.ixtarex.majorityreport

import com.ixtarex.majorityreport.models.Message
import java.time.Instant
import kotlinx.coroutines.flow.update

/**
 * The sent message joins the listed messages before onSuccess runs.
 */
fun runOnSuccess(viewModel: MajorityReportAppViewModel, message: String, onSuccess: () -> Unit) {
    // update retries until its compare-and-set succeeds, so concurrent appends are kept.
    viewModel.viewModelState.update { it.copy(messages = it.messages + Message(message, Instant.now())) }
    onSuccess()
}
