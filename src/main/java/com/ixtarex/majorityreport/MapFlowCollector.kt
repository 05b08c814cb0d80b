package com.ixtarex.majorityreport

import kotlinx.coroutines.flow.FlowCollector

// Converts each view model state into its UI state before passing it downstream
class MapFlowCollector(private val downstream: FlowCollector<MajorityReportAppUiState>) :
    FlowCollector<MajorityReportAppViewModelState> {
    override suspend fun emit(value: MajorityReportAppViewModelState) =
        downstream.emit(value.toUiState())
}
