/*
 * An OkHttp callback for a registration request. It logs under the app's tag when the request
 * fails or gets a non-2xx reply, and does nothing otherwise.
 */
package com.ixtarex.majorityreport

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Registration is fire and forget: the outcome is only logged.
 */
class DeviceRegistrationCallback : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("MAJORITYREPORT", "Couldn't register device: ${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response even though its body is never read, which returns the connection
        // to OkHttp.
        response.use {
            if (!it.isSuccessful) Log.e("MAJORITYREPORT", "Couldn't register device: ${it.code}")
        }
    }
}
