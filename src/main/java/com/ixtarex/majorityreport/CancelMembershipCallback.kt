package com.ixtarex.majorityreport

import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CancelMembershipCallback(
    private val viewModel: MajorityReportAppViewModel,
    private val onFailure: () -> Unit,
    private val onSuccess: () -> Unit,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // viewModelScope runs onFailure on the main dispatcher; nothing runs once the ViewModel is
        // cleared.
        viewModel.viewModelScope.launch {
            onFailure()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // Only the status is read, so the response is closed at once.
        response.close()
        // Any 2xx status counts as a successful cancellation
        if (response.code in 200..299) {
            // Logout runs here, before onSuccess is launched, so the session is cleared first.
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
