/*
 * Walks one Sooloos session through MainActivity's real UI against the Python stub: choose the
 * edition, type the stub's address, connect, then browse, play, use the transport, volume and mute
 * controls, and change zone. Checks either read on-screen text through shows or read CoreViewModel
 * state through model. Each wait uses await, so the main looper's clock runs while the IO threads
 * answer.
 */
package uk.zalnoria.corecontrol

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.zalnoria.corecontrol.security.SecureStore

/** The Sooloos edition's jobs, through MainActivity against stubs/sooloos_server.py. */
@RunWith(RobolectricTestRunner::class)
class SooloosJobsTest {
    /**
     * Order matters: the factory is cleared and the stub is listening before the compose rule
     * launches the activity, so address is set by the time it is typed.
     */
    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val sooloos = Stub("sooloos_server.py")
    @get:Rule(order = 2) val app = createAndroidComposeRule<MainActivity>()

    private val model get() = ViewModelProvider(app.activity)[CoreViewModel::class.java]

    private fun shows(text: String) = app.shows(text)

    @Test
    fun browsesPlaysAndControlsAZone() {
        app.onNodeWithText("Sooloos").performClick()
        app.onNodeWithText("Settings").performClick()
        app.onNode(hasSetTextAction() and hasText("Sooloos Core address")).performTextInput(sooloos.address)
        app.onNodeWithText("Connect Sooloos").performClick()
        app.await { shows("Sooloos Edition · 2 albums · 2 zones") }
        app.onNodeWithText("Living Room").assertIsSelected()
        app.onNodeWithText("Music").performClick()
        app.onNodeWithText("Night Pieces").performClick()
        app.await { shows("Sooloos · Hi-Res") }
        assertTrue(shows("WAV · 96.0 kHz · 24-bit · 2 ch"))
        app.onNodeWithText("Play Album").performClick()
        app.await { model.playback?.title == "Nocturne I" && shows("Cobalt Ensemble · Playing") }
        app.onNodeWithContentDescription("Pause").performClick()
        app.await { shows("Cobalt Ensemble · Paused") }
        app.onNodeWithContentDescription("Next").performClick()
        app.await { model.playback?.title == "Nocturne II" }
        // The slider is set straight to 25f, and the wait expects the integer volume 25 on the
        // playback state.
        app.onNodeWithContentDescription("Volume").performSemanticsAction(SemanticsActions.SetProgress) { it(25f) }
        app.await { model.playback?.volume == 25 }
        app.onNodeWithContentDescription("Mute").performClick()
        app.await { model.playback?.muted == true }
        model.seek(30.0)
        // seek is called on the model because no control on screen is used; the edition answers
        // with this status message instead.
        app.await { shows("Direct Sooloos seek is not exposed in this Beta.") }
        app.onNodeWithText("Study").performClick()
        app.onNodeWithText("Study").assertIsSelected()
        // A new SecureStore reads back z-study, so the zone choice is persisted, not only shown as
        // selected.
        assertEquals("z-study", SecureStore(app.activity).sooloosZoneId)
    }
}
