/*
 * Posts a name and message as a form to the message endpoint, authorized with the given access
 * token, and reports the outcome through callbacks. The request runs asynchronously, and each
 * result is relaunched in the view model's scope; a success is passed to runOnSuccess together
 * with the message.
 */
package com.ixtarex.majorityreport

import com.ixtarex.majorityreport.models.AccessToken
import com.ixtarex.majorityreport.ui.login.API_SERVER
import androidx.lifecycle.viewModelScope
import io.lastcrash.sdk.LastCrashInterceptor
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SendMessageAction(private val name: String, private val message: String, private val viewModel: MajorityReportAppViewModel, private val onFailure: () -> Unit, private val onSuccess: () -> Unit) :
    (AccessToken) -> Unit {
    override fun invoke(token: AccessToken) {
        // A new client is built on each invocation, with 30-second connect and read timeouts.
        val client =
            OkHttpClient.Builder().connectTimeout(30000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS).followRedirects(true)
                .addInterceptor(LastCrashInterceptor()).build()
        val body = FormBody.Builder().add("name", name).add("message", message).build()
        val request = Request.Builder().url("$API_SERVER/api/v2/message").addHeader(
            "Authorization",
            "Bearer ${token.access_token}"
        ).post(body).build()
        // enqueue returns at once; OkHttp later calls one of these callbacks on a background
        // thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Network errors, including timeouts, end here rather than in onResponse.
                viewModel.viewModelScope.launch {
                    this@SendMessageAction.onFailure()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Only the status is read, so the response is closed at once.
                response.close()
                // Any 2xx status counts as a successful send
                if (response.code >= 200 && response.code < 300) {
                    viewModel.viewModelScope.launch {
                        runOnSuccess(viewModel, message, onSuccess)
                    }
                } else {
                    // Any status outside 200 to 299, for example 404 or 500, is reported as a
                    // failure.
                    viewModel.viewModelScope.launch { this@SendMessageAction.onFailure() }
                }
            }
        })
    }
}
