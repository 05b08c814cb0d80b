package com.ixtarex.majorityreport

import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DeleteAccountCallback(
    private val viewModel: MajorityReportAppViewModel,
    private val onFailure: () -> Unit,
    private val onSuccess: () -> Unit,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Handed to viewModelScope, so onFailure runs on the main dispatcher and is dropped after
        // clearing.
        viewModel.viewModelScope.launch {
            onFailure()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // Only the status is read, so the response is closed at once.
        response.close()
        // Any 2xx status counts as a successful deletion
        if (response.code in 200..299) {
            // Logout happens before onSuccess is launched, so the session is gone when it runs.
            viewModel.logout()
            viewModel.viewModelScope.launch {
                onSuccess()
            }
        } else {
            viewModel.viewModelScope.launch {
                onFailure()
            }
        }
    }
}
