package uk.zalnoria.corecontrol

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.zalnoria.corecontrol.security.SecureStore

/** The Core edition's jobs, through MainActivity against stubs/core_server.py. */
@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val core = Stub("core_server.py", "--password", "secret")
    @get:Rule(order = 2) val app = createAndroidComposeRule<MainActivity>()

    private val model get() = ViewModelProvider(app.activity)[CoreViewModel::class.java]

    private fun shows(text: String) = app.shows(text)

    private fun signIn(password: String = "secret", address: String = core.address) {
        if (!model.editionChosen) app.onNodeWithText("Core").performClick()
        app.onNode(hasSetTextAction() and hasText("Core address")).performTextReplacement(address)
        app.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement(password)
        app.onNodeWithText("Connect").performClick()
        app.await { !model.busy }
    }

    @Test
    fun discoversACoreAndPicksIt() {
        app.onNodeWithText("Core").performClick()
        app.onNodeWithText("Discover").performClick()
        val nsd = shadowOf(app.activity.application.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply { serviceName = "core-1"; serviceType = "_brimstone-core._tcp." }
        nsd.getDiscoveryListeners("_brimstone-core._tcp.")!!.single().onServiceFound(found)
        val resolved = NsdServiceInfo().apply {
            serviceName = "core-1"; host = InetAddress.getByName("127.0.0.1"); port = 8443
            setAttribute("product", "brimstone-core"); setAttribute("name", "Basement Core"); setAttribute("tls_sha256", "AB:CD")
        }
        // Another resolve is under way, so this one is tried again.
        nsd.getResolveListeners(found)!!.single().onResolveFailed(found, NsdManager.FAILURE_ALREADY_ACTIVE)
        app.await { nsd.getResolveListeners(found)!!.size == 2 }
        nsd.getResolveListeners(found)!![1].onServiceResolved(resolved)
        app.await { shows("Found 1 Core") }
        app.onNodeWithText("Basement Core").assertExists()
        app.onNode(hasSetTextAction() and hasText("http://127.0.0.1:8443")).assertExists()
        val store = SecureStore(app.activity)
        assertEquals("127.0.0.1", store.coreRouteHost)
        assertEquals("abcd", store.tlsPin("127.0.0.1"))
        // A device that announces the saved address with another fingerprint leaves the trusted pin.
        store.coreRouteHost = ""
        app.await { !model.discovering }
        app.onNodeWithText("Discover").performClick()
        nsd.getDiscoveryListeners("_brimstone-core._tcp.")!!.last().onServiceFound(found)
        resolved.setAttribute("tls_sha256", "EF:01")
        nsd.getResolveListeners(found)!!.last().onServiceResolved(resolved)
        app.await { shows("Selected Basement Core") }
        assertEquals("abcd", store.tlsPin("127.0.0.1"))
    }

    @Test
    fun signsInLoadsTheCoreAndDismissesErrors() {
        signIn("wrong")
        app.await { shows("Incorrect username or password") }
        app.onNodeWithText("Dismiss").performClick()
        app.await { !shows("Incorrect username or password") }
        signIn()
        app.await { shows("Core Edition · 2 albums · 2 outputs") }
        app.onNodeWithText("Lounge").assertExists()
        app.onNodeWithText("Kitchen").assertExists()
        assertFalse(shows("Study"))
        app.onNodeWithText("Evening Tide").assertExists()
    }

    @Test
    fun comesBackSignedInAndA401DropsTheToken() {
        signIn()
        val relaunched = CoreViewModel(app.activity.application)
        app.await { relaunched.connected && relaunched.albums.size == 2 }
        val store = SecureStore(app.activity)
        store.saveToken("expired")
        val expired = CoreViewModel(app.activity.application)
        app.await { !expired.busy && !expired.connected }
        assertNull(store.loadToken())
        assertEquals("Core Edition · sign in required", expired.statusMessage)
    }

    @Test
    fun browsesAlbumsAndPlaysATrack() {
        signIn()
        app.onNode(hasSetTextAction() and hasText("Search music")).performTextInput("aster")
        app.await { shows("1 albums") }
        app.onNodeWithText("Four Seasons of Glass").performClick()
        app.await { shows("2022 · Download · FLAC · 2 editions") }
        assertTrue(shows("FLAC · 96.0 kHz · 24-bit · 2 ch"))
        app.onAllNodesWithContentDescription("Play track")[1].performClick()
        app.await { model.playback?.title == "Bloom" }
        app.onNodeWithContentDescription("Back").performClick()
        app.await { shows("2 albums") }
    }

    @Test
    fun playsAndControlsTheChosenOutput() {
        signIn()
        app.onNodeWithText("Kitchen").performClick()
        app.onNodeWithText("Kitchen").assertIsSelected()
        app.onNodeWithText("Lounge").performClick()
        app.onAllNodesWithContentDescription("Play album")[0].performClick()
        app.await { shows("Aster Quartet · Four Seasons of Glass · playing") }
        app.onNodeWithContentDescription("Pause").performClick()
        app.await { shows("· paused") }
        app.onNodeWithContentDescription("Resume").performClick()
        app.await { model.playback?.playing == true }
        app.onNodeWithContentDescription("Next").performClick()
        app.await { model.playback?.title == "Bloom" }
        app.onNodeWithContentDescription("Previous").performClick()
        app.await { model.playback?.title == "Thaw" }
        app.onNodeWithContentDescription("Seek").performSemanticsAction(SemanticsActions.SetProgress) { it(120f) }
        app.await { (model.playback?.positionSeconds ?: 0.0) >= 120.0 }
        app.onNodeWithContentDescription("Volume").performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        app.await { model.playback?.volume == 30 }
        app.onNodeWithContentDescription("Mute").performClick()
        app.await { model.playback?.muted == true }
        app.onNodeWithContentDescription("Stop").performClick()
        app.await { shows("Nothing playing") }
    }

    @Test
    fun saysWhenNoOutputIsOnline() {
        val library = JSONObject(File("stubs/core_library.json").readText())
        val endpoints = library.getJSONArray("endpoints")
        for (i in 0 until endpoints.length()) endpoints.getJSONObject(i).put("online", false)
        val file = File.createTempFile("offline", ".json").apply { writeText(library.toString()); deleteOnExit() }
        val offline = Stub("core_server.py", "--password", "secret", "--library", file.path)
        offline.before()
        try {
            signIn(address = offline.address)
            app.await { shows("No Core outputs online") }
        } finally {
            offline.after()
        }
    }

    @Test
    fun playsRadioAndListsPodcastsAndAudiobooks() {
        signIn()
        app.onNodeWithText("Radio").performClick()
        app.await { shows("Coastline FM") }
        app.onAllNodesWithContentDescription("Play station")[1].performClick()
        app.await { model.playback?.title == "Night Classics" }
        app.onNodeWithText("Podcasts").performClick()
        app.await { shows("Signal Path: audio engineering · 42 episodes") }
        app.onNodeWithText("Audiobooks").performClick()
        app.await { shows("Salt Roads") && shows("J. Okafor · 5 h 30 min") }
    }

    @Test
    fun settingsRefreshForgetAndSignOut() {
        signIn()
        app.onNodeWithText("Settings").performClick()
        app.onNodeWithText("Refresh").performClick()
        app.await { !model.busy && shows("Core Edition · 2 albums · 2 outputs") }
        app.onNodeWithText("Forget Core").performClick()
        app.await { shows("Core Edition · Core forgotten") }
        app.onNode(hasSetTextAction() and hasText("Core address")).assertExists()
        assertEquals("", SecureStore(app.activity).coreUrl)
        signIn()
        app.onNodeWithText("Sign out").performClick()
        app.await { shows("Core Edition · signed out") }
        assertNull(SecureStore(app.activity).loadToken())
    }

    @Test
    fun connectChecksItsFieldsAndAFailedLoginKeepsTheSignIn() {
        model.connect(" ", "admin", "secret")
        assertEquals("Enter a Core address or use Discover.", model.errorMessage)
        model.connect(core.address, "admin", " ")
        assertEquals("Enter the Core password.", model.errorMessage)
        MockWebServer().use { other ->
            other.enqueue(MockResponse().setBody("""{"ok": true, "service": "media"}"""))
            model.connect(other.url("/").toString(), "admin", "secret")
            app.await { model.errorMessage == "That address is not a Brimstone Core." }
        }
        signIn()
        val token = SecureStore(app.activity).loadToken()
        model.connect(core.address, "admin", "wrong")
        app.await { model.errorMessage == "Incorrect username or password" }
        assertEquals(token, SecureStore(app.activity).loadToken())
        model.reconnectStored()
        app.await { model.connected }
    }
}
