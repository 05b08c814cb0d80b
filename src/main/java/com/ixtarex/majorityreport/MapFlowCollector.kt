package com.ixtarex.majorityreport

import kotlinx.coroutines.flow.FlowCollector

// Converts each view model state into its UI state before passing it downstream
class MapFlowCollector<T>(private val downstream: FlowCollector<MajorityReportAppUiState>) :
    FlowCollector<T> {
    /**
     * The cast throws ClassCastException unless T is MajorityReportAppViewModelState, as
     * MappedFlow supplies.
     */
    override suspend fun emit(value: T) =
        downstream.emit((value as MajorityReportAppViewModelState).toUiState())
}
