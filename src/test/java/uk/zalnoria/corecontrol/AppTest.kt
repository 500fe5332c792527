package uk.zalnoria.corecontrol

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity starts to the edition choice; the choice is saved and can be changed later. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAtTheEditionChoiceAndKeepsTheChoice() {
        app.onNodeWithText("Choose edition").assertExists()
        app.onNodeWithText("Standalone").assertExists()
        app.onNodeWithText("Sooloos").performClick()
        app.onNodeWithText("Sooloos Edition · set Sooloos Core in Settings").assertExists()
        val nextLaunch = CoreViewModel(app.activity.application)
        assertEquals(ControlEdition.SOOLOOS to true, nextLaunch.edition to nextLaunch.editionChosen)
        app.onNodeWithText("Choose edition").performClick()
        app.onNodeWithText("Core").performClick()
        app.onNode(hasSetTextAction() and hasText("Core address")).assertExists()
    }
}
