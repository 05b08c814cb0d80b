/*
 * Keeps the app's sign-in session: an access token, the user's membership and a chosen IM name,
 * all persisted in SharedPreferences and mirrored into a StateFlow that the UI observes. login
 * trades an authorization code for a token and then loads the membership. Every authenticated call
 * (membership, cancel, delete, send, device registration) first goes through refreshAccessToken,
 * which passes on either the current token or a newly fetched one. Refresh failures end in logout,
 * which clears memory and storage. The mutable fields are the working copy, and save writes
 * whatever they hold at the time it is called.
 */
package com.ixtarex.majorityreport

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixtarex.majorityreport.data.AppContainer
import com.ixtarex.majorityreport.models.AccessToken
import com.ixtarex.majorityreport.models.Membership
import com.ixtarex.majorityreport.models.Plan
import com.ixtarex.majorityreport.ui.home.HomeViewModel
import com.ixtarex.majorityreport.ui.login.API_SERVER
import com.ixtarex.majorityreport.ui.login.CLIENT_ID
import io.lastcrash.sdk.LastCrashInterceptor
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * appContainer gives access to the Android context and also receives the restored or cleared
 * membership, so other parts of the app read it from there.
 */
class MajorityReportAppViewModel(
    val appContainer: AppContainer
) : ViewModel() {

    /**
     * Single source for uiState; it starts with no membership and is filled in by restore and by
     * later updates.
     */
    internal val viewModelState = MutableStateFlow(
        MajorityReportAppViewModelState(membership = null)
    )

    /**
     * Generated once per view model instance and sent with both the authorization-code exchange
     * and every refresh, so all of them use the same value for as long as this instance lives.
     */
    val code_verifier = UUID.randomUUID().toString()
    val code_challenge = sha256(code_verifier)
    /**
     * Used as the name of the preferences file, not as a key inside it.
     */
    val PREFERENCES_KEY = "membership"
    val ACCESS_TOKEN_KEY = "access_token"
    val REFRESH_TOKEN_KEY = "refresh_token"
    val EXPIRES_IN_KEY = "expires_in"
    val TOKEN_EXPIRES_AT_KEY = "token_expires_at"
    val FEED_URL_KEY = "feed_url"
    val FEED_KEY = "feed_key"
    val USER_UUID_KEY = "user_uuid"
    val CREATED_AT_KEY = "created_at"
    val NAME_KEY = "name"
    val AMOUNT_KEY = "amount"
    val INTERVAL_KEY = "interval"
    val EXPIRES_AT_KEY = "expires_at"
    val CANCELLED_AT_KEY = "cancelled_at"
    val IM_NAME = "im_name"
    /**
     * Declared above the init block because restore, called from init, reads it; property
     * initializers and init blocks run in declaration order, so moving this below init would make
     * restore touch an uninitialized field.
     */
    val sharedPreferences: SharedPreferences =
        appContainer.context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE)
    /**
     * An empty string means no name is set, and send rejects the message in that case.
     */
    var im_name: String = ""
    /**
     * A null value means signed out; every authenticated method silently does nothing when it is
     * null.
     */
    var accessToken: AccessToken? = null

    var membership: Membership? = null
    /**
     * Assigned from outside this class; logout calls reset on it when it is set.
     */
    var homeViewModel: HomeViewModel? = null

    init {
        restore()
    }

    /**
     * Started eagerly so the mapped state stays current even while nothing collects it.
     */
    val uiState: StateFlow<MajorityReportAppUiState> = viewModelState
        .map { it.toUiState() }
        .stateIn(
            scope = viewModelScope, SharingStarted.Eagerly, viewModelState.value.toUiState()
        )

    /**
     * Rebuilds the session from storage; it only reads, and nothing is written back here.
     */
    fun restore() {
        im_name = sharedPreferences.getString(IM_NAME, "") ?: ""
        viewModelScope.launch {
            viewModelState.update {
                it.copy(
                    im_name = im_name
                )
            }
        }
        val accessTokenValue = sharedPreferences.getString(ACCESS_TOKEN_KEY, null)
        val refreshTokenValue = sharedPreferences.getString(REFRESH_TOKEN_KEY, null)
        // Missing expiry values default to 0, so a token restored without them counts as expired,
        // and its first use triggers a refresh.
        val expiresInValue = sharedPreferences.getInt(EXPIRES_IN_KEY, 0)
        val tokenExpiresAtValue = sharedPreferences.getLong(TOKEN_EXPIRES_AT_KEY, 0)
        // A token is rebuilt only when both token strings were stored, because save removes them
        // together on logout.
        if (accessTokenValue != null && refreshTokenValue != null) {
            accessToken = AccessToken(
                accessTokenValue,
                refreshTokenValue,
                expiresInValue,
                tokenExpiresAtValue
            )

            val feedUrlValue = sharedPreferences.getString(FEED_URL_KEY, null)
            val feedKeyValue = sharedPreferences.getString(FEED_KEY, null)
            val userUuidValue = sharedPreferences.getString(USER_UUID_KEY, null)
            val createdAtValue = sharedPreferences.getLong(CREATED_AT_KEY, 0)
            val nameValue = sharedPreferences.getString(NAME_KEY, null)
            val amountValue = sharedPreferences.getFloat(AMOUNT_KEY, 0f)
            val intervalValue = sharedPreferences.getString(INTERVAL_KEY, null)
            val expiresAtValue = sharedPreferences.getLong(EXPIRES_AT_KEY, 0)
            val cancelledAtValue = sharedPreferences.getLong(CANCELLED_AT_KEY, 0)

            // The membership is rebuilt only when every string field is present. The long fields
            // come back as 0 rather than null, because save stores null expiry and cancel times as
            // 0.
            if (feedUrlValue != null && feedKeyValue != null && userUuidValue != null && nameValue != null && intervalValue != null) {
                val restored = Membership(
                    feedUrlValue,
                    feedKeyValue,
                    userUuidValue,
                    createdAtValue,
                    expiresAtValue,
                    cancelledAtValue,
                    Plan(
                        nameValue,
                        amountValue,
                        intervalValue
                    )
                )
                membership = restored
                // Shared with the container so code outside this view model sees the same
                // membership.
                appContainer.membership = restored
                // Only the membership part of the state is changed; copy keeps the im_name set
                // above.
                viewModelScope.launch {
                    viewModelState.update {
                        it.copy(
                            membership = membership
                        )
                    }
                }

            }
        }
    }

    /**
     * Writes the whole session in one editor. Null parts have their keys removed, so restore will
     * not rebuild a half-cleared session.
     */
    fun save() {
        val editor = sharedPreferences.edit()
        editor.putString(IM_NAME, im_name)

        val token = accessToken
        if (token != null) {
            editor.putString(ACCESS_TOKEN_KEY, token.access_token)
            editor.putString(REFRESH_TOKEN_KEY, token.refresh_token)
            editor.putInt(EXPIRES_IN_KEY, token.expires_in)
            editor.putLong(TOKEN_EXPIRES_AT_KEY, token.expires_at)
        } else {
            editor.remove(ACCESS_TOKEN_KEY)
            editor.remove(REFRESH_TOKEN_KEY)
            editor.remove(EXPIRES_IN_KEY)
            editor.remove(TOKEN_EXPIRES_AT_KEY)
        }

        val member = membership
        if (member != null) {
            editor.putString(FEED_URL_KEY, member.feed_url)
            editor.putString(FEED_KEY, member.feed_key)
            editor.putString(USER_UUID_KEY, member.user_uuid)
            editor.putLong(CREATED_AT_KEY, member.created_at)
            editor.putString(NAME_KEY, member.plan.name)
            editor.putFloat(AMOUNT_KEY, member.plan.amount)
            editor.putString(INTERVAL_KEY, member.plan.interval)
            // A null expiry or cancel time is stored as 0, so after a restore 0 stands in for
            // "none".
            editor.putLong(EXPIRES_AT_KEY, member.expires_at ?: 0)
            editor.putLong(CANCELLED_AT_KEY, member.cancelled_at ?: 0)
        } else {
            editor.remove(FEED_URL_KEY)
            editor.remove(FEED_KEY)
            editor.remove(USER_UUID_KEY)
            editor.remove(CREATED_AT_KEY)
            editor.remove(NAME_KEY)
            editor.remove(AMOUNT_KEY)
            editor.remove(INTERVAL_KEY)
            editor.remove(EXPIRES_AT_KEY)
            editor.remove(CANCELLED_AT_KEY)
        }

        // commit writes synchronously. It runs on whatever thread calls save, including OkHttp
        // callback threads after a refresh.
        editor.commit()
    }

    fun registerNotifications() {
        // Fetching the push token is asynchronous; a failed task is dropped without retry or
        // callback.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            }
            registerNotificationsToken(task.result!!)
        })
    }

    /**
     * Registers the push token, adding the membership feed when the user is signed in.
     */
    fun registerNotificationsToken(token: String) {
        if (accessToken == null) {
            // Not logged in: register the device without membership data
            registerDevice(token, null, null)
        } else {
            // When a token exists, registration waits for a valid token, and nothing is registered
            // if the refresh fails (that path logs out instead).
            refreshAccessToken { accessToken ->
                registerDeviceMembership(accessToken, token)
            }
        }
    }

    /**
     * If no membership is loaded, the device is not registered at all, even though a token exists.
     */
    fun registerDeviceMembership(accessToken: AccessToken, token: String) {
        membership?.let { member ->
            registerDevice(token, accessToken, member)
        }
    }

    /**
     * Posts the push token as a form; feed_url is added only when a membership is given.
     */
    fun registerDevice(token: String, accessToken: AccessToken? = null, member: Membership? = null) {
        val client =
            OkHttpClient.Builder()
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .addInterceptor(LastCrashInterceptor())
                .build()

        val body = FormBody.Builder()
            .add("platform", "android")
            .add("token", token)
            .add("client_id", CLIENT_ID)
        member?.let {
            body.add("feed_url", member.feed_url)
        }

        val request = Request.Builder()
            .url("$API_SERVER/api/v2/registerDevice")
            .post(body.build())
            .build()

        // The outcome is left to DeviceRegistrationCallback; this method returns before the
        // request finishes.
        client.newCall(request).enqueue(DeviceRegistrationCallback())
    }

    /**
     * Calls onReady with a usable token, either right away or after a network refresh. If there is
     * no token, or the refresh fails, onReady is never called.
     */
    fun refreshAccessToken(onReady: (AccessToken) -> Unit) {
        accessToken?.let { accessToken: AccessToken ->
            if (System.currentTimeMillis() / 1000 < accessToken.expires_at) {
                onReady(accessToken)
                return
            }

            val client =
                OkHttpClient.Builder()
                    .connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .readTimeout(30000, TimeUnit.MILLISECONDS)
                    .followRedirects(true)
                    .addInterceptor(LastCrashInterceptor())
                    .build()

            val body = FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", accessToken.refresh_token)
                .add("client_id", CLIENT_ID)
                .add("code_verifier", code_verifier)
                .build()
            val request = Request.Builder()
                .url("$API_SERVER/api/v2/token")
                .post(body)
                .build()

            // A network failure logs the user out and does not call onReady, so the caller's
            // action is dropped.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, t: IOException) {
                    viewModelScope.launch {
                        logout()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val tokenResponse: ResponseBody? = response.body
                    val statusCode = response.code
                    // A non-2xx status or an empty body counts as a failed refresh and also logs
                    // out.
                    if (statusCode < 200 || statusCode >= 300 || tokenResponse == null) {
                        response.close()
                        viewModelScope.launch {
                            logout()
                        }
                        return
                    }
                    val typeToken = object : TypeToken<AccessToken>() {}.type
                    // Captured before parsing so the new expiry is measured from the response
                    // time: with current 5000 and expires_in 3600, expires_at becomes 8600.
                    val current = System.currentTimeMillis() / 1000
                    this@MajorityReportAppViewModel.accessToken =
                        Gson().fromJson(tokenResponse.string(), typeToken)
                    this@MajorityReportAppViewModel.accessToken?.let { refreshed: AccessToken ->
                        refreshed.expires_at = current + refreshed.expires_in
                        // onReady runs on the OkHttp callback thread before the new token is
                        // saved.
                        onReady(refreshed)
                    }
                    // A body that parses to null leaves accessToken null, which is treated as a
                    // failure and ends in logout.
                    if (this@MajorityReportAppViewModel.accessToken != null) {
                        save()
                    } else {
                        viewModelScope.launch {
                            logout()
                        }
                    }
                }
            })
        }
    }

    /**
     * Trades an authorization code for a token and then loads the membership; onSuccess is handed
     * through to getMembership.
     */
    fun login(code: String, onSuccess: (Membership) -> Unit, onFailure: () -> Unit) {
        val client =
            OkHttpClient.Builder()
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .addInterceptor(LastCrashInterceptor())
                .build()

        val body = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("client_id", CLIENT_ID)
            .add("code_verifier", code_verifier)
            .build()
        val request = Request.Builder()
            .url("$API_SERVER/api/v2/token")
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            // Failures are sent through viewModelScope so onFailure runs in the view model's scope
            // rather than on the OkHttp thread.
            override fun onFailure(call: Call, t: IOException) {
                viewModelScope.launch {
                    onFailure()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val tokenResponse: ResponseBody? = response.body
                val statusCode = response.code
                if (statusCode < 200 || statusCode >= 300 || tokenResponse == null) {
                    response.close()
                    viewModelScope.launch {
                        onFailure()
                    }
                    return
                }
                val typeToken = object : TypeToken<AccessToken>() {}.type
                val current = System.currentTimeMillis() / 1000
                // Replaces any previous token in memory; login itself does not call save.
                accessToken = Gson().fromJson(tokenResponse.string(), typeToken)
                accessToken?.let { accessToken: AccessToken ->
                    accessToken.expires_at = current + accessToken.expires_in
                }
                if (accessToken != null) {
                    // The token was just issued, so the refresh inside getMembership normally
                    // passes it straight through without another request.
                    getMembership(onSuccess, onFailure)
                } else {
                    viewModelScope.launch {
                        onFailure()
                    }
                }
            }
        })
    }

    /**
     * Does nothing, and calls neither callback, when there is no token.
     */
    fun getMembership(onSuccess: (Membership) -> Unit, onFailure: () -> Unit) {
        accessToken?.let {
            this.refreshAccessToken { accessToken: AccessToken ->
                val client =
                    OkHttpClient.Builder()
                        .connectTimeout(30000, TimeUnit.MILLISECONDS)
                        .readTimeout(30000, TimeUnit.MILLISECONDS)
                        .followRedirects(true)
                        .addInterceptor(LastCrashInterceptor())
                        .build()

                val request = Request.Builder()
                    .url("$API_SERVER/api/v2/memberships")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", "Bearer ${accessToken.access_token}")
                    .get()
                    .build()
                // The callback gets this view model along with both callbacks, so it can act on
                // the response.
                client.newCall(request).enqueue(MembershipCallback(this, onFailure, onSuccess))
            }
        }
    }

    /**
     * Same token handling as getMembership; with no token, neither callback runs.
     */
    fun cancelMembership(onSuccess: () -> Unit, onFailure: () -> Unit) {
        this.accessToken?.let {
            this.refreshAccessToken { accessToken: AccessToken ->
                val client =
                    OkHttpClient.Builder()
                        .connectTimeout(30000, TimeUnit.MILLISECONDS)
                        .readTimeout(30000, TimeUnit.MILLISECONDS)
                        .followRedirects(true)
                        .addInterceptor(LastCrashInterceptor())
                        .build()

                // OkHttp requires a body for POST, so an empty one is sent.
                val body: RequestBody = byteArrayOf().toRequestBody()

                val request = Request.Builder()
                    .url("$API_SERVER/api/v2/membership/cancel")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", "Bearer ${accessToken.access_token}")
                    .post(body)
                    .build()
                client.newCall(request)
                    .enqueue(CancelMembershipCallback(this, onFailure, onSuccess))
            }
        }
    }

    /**
     * Same pattern as cancelMembership, but against the delete endpoint.
     */
    fun deleteAccount(onSuccess: () -> Unit, onFailure: () -> Unit) {
        this.accessToken?.let {
            this.refreshAccessToken { accessToken: AccessToken ->
                val client =
                    OkHttpClient.Builder()
                        .connectTimeout(30000, TimeUnit.MILLISECONDS)
                        .readTimeout(30000, TimeUnit.MILLISECONDS)
                        .followRedirects(true)
                        .addInterceptor(LastCrashInterceptor())
                        .build()

                val body: RequestBody = byteArrayOf().toRequestBody()

                val request = Request.Builder()
                    .url("$API_SERVER/api/v2/membership/delete")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", "Bearer ${accessToken.access_token}")
                    .post(body)
                    .build()
                client.newCall(request)
                    .enqueue(DeleteAccountCallback(this, onFailure, onSuccess))
            }
        }
    }

    /**
     * An empty input is ignored and leaves the current name unchanged.
     */
    fun setIMName(name: String) {
        if (name.isEmpty()) {
            return
        }
        // Removes every character that is not an ASCII letter or digit: "ab c_9!" becomes "abc9".
        // An input made only of symbols becomes "" and is still stored, which makes send fail
        // afterwards.
        val stripped = name.replace("[^A-Za-z0-9]+".toRegex(), "")
        im_name = stripped
        viewModelScope.launch {
            viewModelState.update {
                it.copy(im_name = stripped)
            }
        }
        // Saves the whole session, token and membership included, not just the name.
        save()
    }

    /**
     * Clears the name only in memory and state, without save, so the stored name comes back on the
     * next restore.
     */
    fun resetIMName() {
        im_name = ""
        viewModelScope.launch {
            viewModelState.update {
                it.copy(im_name = "")
            }
        }
    }

    /**
     * With no name, onFailure is called synchronously on the caller's thread. With no token,
     * neither callback is called.
     */
    fun send(message: String, onSuccess: () -> Unit, onFailure: () -> Unit) {
        val name = im_name
        if (name.isEmpty()) {
            onFailure()
            return
        }
        accessToken?.let {
            // A SendMessageAction is built for this one message and invoked at once with the fresh
            // token.
            refreshAccessToken { accessToken: AccessToken ->
                SendMessageAction(
                    name,
                    message,
                    this,
                    onFailure,
                    onSuccess
                )(accessToken)
            }
        }
    }

    /**
     * Clears the session in memory, in the shared container and in storage; im_name is kept, and
     * save writes it back.
     */
    fun logout() {
        viewModelScope.launch {
            viewModelState.update {
                it.copy(membership = null)
            }
        }
        accessToken = null
        membership = null
        appContainer.membership = null
        appContainer.membershipRepository = null
        // Resets the home screen's data so nothing from the previous user remains visible.
        homeViewModel?.reset()
        // Runs after the fields are nulled, so save removes all token and membership keys.
        save()
    }
}
