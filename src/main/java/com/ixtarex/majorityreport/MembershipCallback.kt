/*
 * Handles the reply to a membership request on OkHttp's thread. A 2xx body is parsed as a JSON
 * list of memberships and the first one is kept. That membership is stored on the view model and
 * the app container and saved before onSuccess is scheduled, so the callback sees state that is
 * already persisted. Network errors, other status codes, unparsable bodies and empty lists all end
 * in the view model's scope with the failure helpers and onFailure.
 */
package com.ixtarex.majorityreport

import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixtarex.majorityreport.models.Membership
import java.io.IOException
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Keeps the first membership of a 2xx reply and saves it; anything else is a failure.
 */
class MembershipCallback(
    private val viewModel: MajorityReportAppViewModel,
    private val onFailure: () -> Unit,
    private val onSuccess: (Membership) -> Unit,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        viewModel.viewModelScope.launch {
            getMembershipOnFailure(onFailure)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val memberships: List<Membership>? = response.use {
            // Only 200 to 299 are parsed. A 401 or 500, for example, yields null and so becomes a
            // failure.
            if (it.code in 200..299) {
                val type = object : TypeToken<List<Membership>>() {}.type
                // Malformed JSON, or a body that is not a list, throws inside Gson, and the catch
                // turns that into null as well.
                try {
                    Gson().fromJson<List<Membership>>(it.body?.string(), type)
                } catch (e: Exception) {
                    null
                }
            } else null
        }
        // An empty list parses fine but has no first element, so it is treated like a failed
        // request.
        val first = memberships?.firstOrNull()
        if (first == null) {
            viewModel.viewModelScope.launch {
                getMembershipOnResponseFailure(onFailure)
            }
            return
        }
        // These writes run on the OkHttp thread, before the coroutine below is launched.
        viewModel.membership = first
        viewModel.appContainer.membership = first
        viewModel.save()
        viewModel.viewModelScope.launch {
            viewModel.getMembershipOnResponseSuccess(onSuccess, first)
        }
    }
}
