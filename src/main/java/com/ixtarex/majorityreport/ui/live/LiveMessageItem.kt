/*
 * Renders the message at index as its text, with a small time label below it.
 */
package com.ixtarex.majorityreport.ui.live

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtarex.majorityreport.models.Message
import java.text.DateFormat
import java.util.Date

/**
 * One sent message with the time it was sent.
 */
@Composable
fun LiveMessageItem(messages: List<Message>, index: Int) {
    val message = messages[index]
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
        Text(message.text)
        // message.date is an Instant, so it is converted to a Date for DateFormat. The short time
        // style of the default locale shows only the time of day, not the date.
        Text(
            DateFormat.getTimeInstance(DateFormat.SHORT).format(Date.from(message.date)),
            style = MaterialTheme.typography.labelSmall
        )
    }
}
