/*
 * Draws the outlined border box of a Material 3 text field. The enabled, error, interaction-source
 * and color inputs are fixed at construction, so every invocation reuses them. The opt-in is
 * needed because the called container function is experimental API.
 */
package com.ixtarex.majorityreport.ui.home

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

private class OutlinedBorderLambda(
    private val enabled: Boolean,
    private val isError: Boolean,
    private val interactionSource: MutableInteractionSource,
    private val colors: TextFieldColors,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Corners use a fixed 16.dp radius. The arguments are passed by position, so their order
        // must match the function's parameters.
        TextFieldDefaults.OutlinedBorderContainerBox(
            enabled,
            isError,
            interactionSource,
            colors,
            RoundedCornerShape(16.dp),
        )
    }
}
