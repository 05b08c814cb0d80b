/*
 * Opens a URL string with an ACTION_VIEW intent, started from the context of the given TextView.
 */
package com.ixtarex.majorityreport.ui.episode

import android.content.Intent
import android.net.Uri
import android.widget.TextView

import androidx.core.content.ContextCompat

internal class OpenUrlAction(private val view: TextView) : (String) -> Unit {
    override fun invoke(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Passes no options bundle.
        ContextCompat.startActivity(view.context, intent, null)
    }
}
