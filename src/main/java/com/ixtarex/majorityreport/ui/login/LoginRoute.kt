/*
 * Wires the login destination's view model and navigation callbacks straight into LoginScreen,
 * adding no state or logic of its own.
 */
package com.ixtarex.majorityreport.ui.login

import androidx.compose.runtime.Composable
import com.ixtarex.majorityreport.MajorityReportAppViewModel

@Composable
fun LoginRoute(
    loginViewModel: MajorityReportAppViewModel,
    onBack: () -> Unit,
    onLoginCode: (String) -> Unit,
) {
    LoginScreen(
        loginViewModel = loginViewModel,
        onBack = onBack,
        onLoginCode = onLoginCode,
    )
}
