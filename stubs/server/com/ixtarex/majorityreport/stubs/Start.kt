// The start, with Robolectric as the host: gives the stand-in server a few episodes, launches
// MainActivity against it and prints what the Home screen shows.
package com.ixtarex.majorityreport.stubs

import android.content.ComponentName
import android.content.Intent
import android.media.session.MediaSessionManager
import android.os.Binder
import android.os.Process
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.media.MediaBrowserServiceCompat
import com.ixtarex.majorityreport.MainActivity
import com.ixtarex.majorityreport.audio.service.MediaPlaybackService
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.Date
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The device's part of binding: Robolectric binds nothing by itself, so the playback service is
 * created, against a stand-in media session service, and its binder registered for its component.
 */
fun bindPlaybackService(): MediaPlaybackService {
    val application = RuntimeEnvironment.getApplication()
    val controller = Robolectric.buildService(MediaPlaybackService::class.java)
    val manager = controller.get().getSystemService(MediaSessionManager::class.java)
    // Every session-manager call except createSession returns zero or null in this stub, whereas
    // Android's session service does the work.
    MediaSessionManager::class.java.getDeclaredField("mService").apply { isAccessible = true }
        .set(manager, proxy(Class.forName("android.media.session.ISessionManager")) { method, args ->
            if (method.name == "createSession") mediaSessionRecord(args.first { it is Binder }!!) else null
        })
    val service = controller.create().get()
    val binder = service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
    shadowOf(application).setComponentNameAndServiceForBindService(
        ComponentName(application, MediaPlaybackService::class.java), binder
    )
    return service
}

/**
 * Stands in for the device's record of one media session: it keeps the session's flags and relays
 * a controller's commands to the session's callback, which Robolectric's service does not do.
 */
private fun mediaSessionRecord(callback: Any): Any {
    var flags = 0L
    // Only these commands reach the session callback. The record's other controller calls return
    // zero or null, whereas the platform's record carries them out.
    val relayed = setOf("play", "pause", "stop", "seekTo", "sendCustomAction", "sendCommand")
    val controller = proxy(Class.forName("android.media.session.ISessionController")) { method, args ->
        when (method.name) {
            "getFlags" -> flags
            in relayed -> {
                val name = "on" + method.name.removePrefix("send").replaceFirstChar { it.uppercase() }
                callback.javaClass.methods.first { it.name == name && it.parameterCount == args.size + 2 }
                    .apply { isAccessible = true }
                    .invoke(callback, args[0], Process.myPid(), Process.myUid(), *args.copyOfRange(1, args.size))
            }
            else -> null
        }
    }
    return proxy(Class.forName("android.media.session.ISession")) { method, args ->
        when (method.name) {
            "setFlags" -> flags = (args[0] as Int).toLong()
            "getController" -> return@proxy controller
            "getBinderForSetQueue" -> return@proxy Binder()
        }
        null
    }
}

/**
 * A binder interface whose calls go to answer; unanswered calls return their type's zero.
 */
private fun proxy(type: Class<*>, answer: (Method, Array<Any?>) -> Any?): Any {
    val binder = Binder()
    return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        if (method.name == "asBinder") return@newProxyInstance binder
        answer(method, args ?: emptyArray()) ?: when (method.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            java.lang.Float.TYPE -> 0f
            else -> null
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StandInServer()
        val day = 86_400_000L
        server.episodes += listOf(
            StandInServer.FeedEpisode("mr-3", "Monday: The Week Ahead", "<p>News and calls.</p>", Date(1_796_000_000_000L), "1:05:00"),
            StandInServer.FeedEpisode("mr-2", "Friday: Fun Half", "<p>Listener mail.</p>", Date(1_796_000_000_000L - 3 * day), "58:30"),
            StandInServer.FeedEpisode("mr-1", "Thursday: Interview", "<p>An author visits.</p>", Date(1_796_000_000_000L - 4 * day), "1:12:10"),
        )
        server.pointAppHere()
        bindPlaybackService()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(20_000) {
                compose.onAllNodesWithText(server.episodes[0].title).fetchSemanticsNodes().isNotEmpty()
            }
            println("Home screen:")
            printNode(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        }
        server.shutdown()
    }

    private fun printNode(node: SemanticsNode) {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" }
        if (text != null) println("  $text")
        node.children.forEach { printNode(it) }
    }
}
