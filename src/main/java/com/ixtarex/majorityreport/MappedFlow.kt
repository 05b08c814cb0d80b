/*
 * Turns a flow of view model states into a flow of UI states, converting each value as it is
 * collected.
 */
package com.ixtarex.majorityreport

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedFlow(private val source: Flow<MajorityReportAppViewModelState>) :
    Flow<MajorityReportAppUiState> {
    override suspend fun collect(collector: FlowCollector<MajorityReportAppUiState>) =
        source.collect(MapFlowCollector(collector))
}
