/*
 * The single activity. On create it starts crash reporting, builds one shared container, feed
 * parser and set of view models, then draws a Compose screen chosen by a string route held in
 * composition state. Every navigation callback only assigns that route, so screens never call each
 * other directly. The episode screen also needs a guid, which is set together with the route. The
 * player and home view models go into a private store that onDestroy clears, and the app view
 * model keeps a reference to the home view model.
 */
package com.ixtarex.majorityreport

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixtarex.majorityreport.data.AppContainerImpl
import com.ixtarex.majorityreport.ui.become.BecomeRoute
import com.ixtarex.majorityreport.ui.episode.EpisodeRoute
import com.ixtarex.majorityreport.ui.episode.EpisodeViewModel
import com.ixtarex.majorityreport.ui.home.HomeRoute
import com.ixtarex.majorityreport.ui.home.HomeViewModel
import com.ixtarex.majorityreport.ui.live.LiveRoute
import com.ixtarex.majorityreport.ui.live.LiveViewModel
import com.ixtarex.majorityreport.ui.login.LoginRoute
import com.ixtarex.majorityreport.ui.membership.MembershipScreen
import com.prof.rssparser.Parser
import io.lastcrash.sdk.LastCrash
import io.lastcrash.sdk.LastCrashInterceptor
import okhttp3.OkHttpClient

/**
 * The LastCrash API key; a placeholder like CLIENT_ID.
 */
val LASTCRASH_API_KEY = "YOUR_LASTCRASH_API_KEY"

/**
 * The start: builds the app's objects and shows one route at a time.
 */
class MainActivity : ComponentActivity() {
    /**
     * These are public lateinit fields so tests can reach the view models through the activity.
     * Both are assigned in onCreate before setContent runs.
     */
    lateinit var appViewModel: MajorityReportAppViewModel
    lateinit var homeViewModel: HomeViewModel
    /**
     * The view models that run their own threads, cleared when the activity goes away.
     */
    private val viewModels = ViewModelStore()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // LastCrash is configured before the app reports that it has been initialized.
        LastCrash.configure(LASTCRASH_API_KEY, this)
        LastCrash.applicationInitialized()

        val appContainer = AppContainerImpl(applicationContext)
        // The parser's OkHttp client carries LastCrashInterceptor, so feed fetches are reported as
        // network events.
        val parser = Parser.Builder()
            .okHttpClient(OkHttpClient.Builder().addInterceptor(LastCrashInterceptor()).build())
            .build()
        appViewModel = MajorityReportAppViewModel(appContainer)
        homeViewModel = HomeViewModel(appContainer, parser, appContainer.player)
        appViewModel.homeViewModel = homeViewModel
        // Each view model is stored under a fixed key. Putting another view model under the same
        // key would clear the previous one.
        viewModels.put("player", appContainer.player)
        viewModels.put("home", homeViewModel)
        val liveViewModel = LiveViewModel(applicationContext)
        appViewModel.registerNotifications()

        setContent {
            MaterialTheme {
                // The route string picks the branch below. A value not listed there draws nothing.
                var route by remember { mutableStateOf("home") }
                var guid by remember { mutableStateOf("") }
                val home = { route = "home" }
                val login = { route = "login" }
                val become = { route = "become" }
                when (route) {
                    "home" -> HomeRoute(
                        appViewModel, homeViewModel, appContainer.player, appContainer.downloads,
                        onEpisode = { guid = it.guid; route = "episode" },
                        onLive = { route = "live" },
                        onLogin = login,
                        onMyMembership = { route = "membership" },
                        onBecome = become,
                    )
                    "episode" -> EpisodeRoute(
                        appContainer.player, appContainer.downloads,
                        remember(guid) { EpisodeViewModel(appContainer.episodesRepository, parser, guid, appContainer.downloads) },
                        onBack = home,
                    )
                    "live" -> LiveRoute(appViewModel, liveViewModel, appContainer.player, home, become, login)
                    "become" -> BecomeRoute(home, login)
                    "login" -> LoginRoute(appViewModel, home) { code ->
                        appViewModel.login(code, { homeViewModel.reset(); home() }, {})
                    }
                    "membership" -> MembershipScreen(
                        appViewModel.uiState.collectAsStateWithLifecycle().value.member,
                        onBack = home,
                        onLogout = { appViewModel.logout(); home() },
                        onCancelMembership = { appViewModel.cancelMembership(home, {}) },
                        onDeleteAccount = { appViewModel.deleteAccount(home, {}) },
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the store calls onCleared on the player and home view models.
        viewModels.clear()
    }
}
