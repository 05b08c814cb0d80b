/*
 * Creates a new, unstyled TextView for the given Context on each call.
 */
package com.ixtarex.majorityreport.ui.episode

import android.content.Context
import android.widget.TextView

internal object TextViewFactory : (Context) -> TextView {
    override fun invoke(context: Context): TextView = TextView(context)
}
