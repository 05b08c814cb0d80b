/*
 * Opaque ARGB theme colours. mrScheme2 tints the headset icon on the loaded episode's row.
 */
package com.ixtarex.majorityreport.ui.theme

import androidx.compose.ui.graphics.Color

// Placeholder palette: red for live and warnings, blue for actions, grey for the idle live button.
val mrScheme1 = Color(0xFFC62828)
val mrScheme2 = Color(0xFF1565C0)
val mrScheme3 = Color(0xFF616161)
