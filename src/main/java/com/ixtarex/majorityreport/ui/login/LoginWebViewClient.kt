/*
 * Watches the WebView's navigations and, when one targets REDIRECT_URI, passes its code query
 * parameter to the callback while the WebView goes on loading.
 */
package com.ixtarex.majorityreport.ui.login

import android.webkit.WebView
import android.webkit.WebViewClient
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

// Hands the "code" query parameter of a loaded redirect URI to the caller.
class LoginWebViewClient(
    private val onLoginCode: (String) -> Unit,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        webView: WebView?,
        url: String?,
    ): Boolean {
        // Unparseable URLs, pages other than the redirect, and redirects without a code are all
        // passed over without any callback.
        url?.let {
            val url = it.toHttpUrlOrNull()
            url?.takeIf { isRedirectUri(it) }?.let {
                val code = it.queryParameter("code")
                code?.let {
                    onLoginCode(code)
                }
            }
        }
        // Returning false lets the WebView load every URL itself, including the redirect page.
        return false
    }

    private fun isRedirectUri(url: HttpUrl): Boolean {
        val redirect = REDIRECT_URI.toHttpUrlOrNull() ?: return false
        return url.scheme == redirect.scheme &&
            url.host == redirect.host &&
            url.port == redirect.port &&
            url.encodedPath == redirect.encodedPath
    }
}
