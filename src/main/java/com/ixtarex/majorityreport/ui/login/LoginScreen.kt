/*
 * Shows a header row with a back button and a "Login" title above an embedded WebView that opens
 * the fans.fm OAuth authorize endpoint. authorizeUrl builds that address from the view model's
 * code_challenge, which is read again on every composition. Navigation inside the WebView passes
 * through LoginWebViewClient, which hands any authorization code carried by a redirect to
 * onLoginCode. Leaving the screen goes through onBack; the screen keeps no state of its own apart
 * from the WebView's scroll state.
 */
package com.ixtarex.majorityreport.ui.login

import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixtarex.majorityreport.MajorityReportAppViewModel
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.ixtarex.majorityreport.TrackedScreen
import okhttp3.HttpUrl

var API_SERVER = "https://fans.fm"
val CLIENT_ID = "YOUR_CLIENT_ID"
/**
 * LoginWebViewClient treats any page whose scheme, host, port and path equal this value as the
 * redirect, so it must stay identical to the redirect_uri sent by authorizeUrl.
 */
val REDIRECT_URI = "https://fans.fm/api/v2/redirect"

// Builds the OAuth authorization URL for a PKCE (S256) login.
fun authorizeUrl(code_challenge: String): String {
    return HttpUrl.Builder()
        .scheme("https")
        .host("fans.fm")
        .addPathSegments("api/v2/authorize")
        .addQueryParameter(
            "client_id",
            CLIENT_ID
        )
        .addQueryParameter("scope", "openid")
        .addQueryParameter("redirect_uri", REDIRECT_URI)
        .addQueryParameter("response_type", "code")
        .addQueryParameter("code_challenge_method", "S256")
        .addQueryParameter("code_challenge", code_challenge)
        .build()
        .toUrl().toString()
}

@Composable
fun LoginScreen(
    loginViewModel: MajorityReportAppViewModel,
    onBack: () -> Unit,
    onLoginCode: (String) -> Unit,
) {
    TrackedScreen("LoginScreen")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The back button and the title share one Box rather than a Row, so the button sits at the
        // top start while the title is centred over the full width of the same row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            IconButton(onClick = onBack) {
                Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back")
            }
            Text(
                text = "Login",
                modifier = Modifier.align(alignment = Alignment.Center),
                fontWeight = FontWeight.Bold
            )
        }
        // This value is recomputed on each recomposition from the view model's current
        // code_challenge, so it changes whenever that challenge changes.
        val setupUrl = authorizeUrl(loginViewModel.code_challenge)
        // weight(1f) gives the WebView all the height left below the header. The factory builds
        // the WebView once and installs LoginWebViewClient before the first load, so the page's
        // own navigations reach it. update runs again on recomposition and reloads setupUrl, which
        // puts the page back at the start of the authorization flow.
        AndroidView(
            modifier = Modifier
                .weight(weight = 1f)
                .verticalScroll(
                    state = rememberScrollState()
                ),
            factory = { context ->
                val myWebView = WebView(context)
                myWebView.layoutParams =
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                myWebView.settings.javaScriptEnabled = true
                myWebView.webViewClient = LoginWebViewClient(onLoginCode)
                myWebView.loadUrl(setupUrl)
                myWebView
            },
            update = {
                it.loadUrl(setupUrl)
            },
        )
    }
}
