/*
 * Builds one fixed Episode, dated at load time, and a list holding only it.
 */
package com.ixtarex.majorityreport.data.episodes.impl

import com.ixtarex.majorityreport.models.Episode
import java.util.Date

val episode1 = Episode("1", "Episode 1", "Description 1", Date(), 400, "http://file.com/1.mp3", "audio/mpeg")

val episodes = listOf(episode1)
