/*
 * Draws one row of a lazy list from a shared items array. The item at the given index is read as a
 * MenuLink and shown as a bold, full-width text button with a transparent container. Tapping it
 * starts a view intent for the link's URL through the context held by the instance.
 */
package com.ixtarex.majorityreport.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import androidx.core.content.ContextCompat

import com.ixtarex.majorityreport.ui.theme.mrScheme2

// Renders one menu link as a full-width text button that opens the link's URL.
internal class HomeItemContent(
    private val items: Array<out Any?>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every element this index can reach must be a MenuLink. Any other value, or null, makes
        // the cast throw while the row is drawn.
        val link = items[index] as MenuLink
        val colors =
            ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                contentColor = mrScheme2,
            )
        // Passing null as the options starts the activity with default options.
        TextButton(
            onClick = {
                ContextCompat.startActivity(context, Intent(Intent.ACTION_VIEW, Uri.parse(link.url)), null)
            },
            modifier = Modifier.fillMaxWidth(),
            colors = colors,
        ) {
            Text(
                link.label,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}
