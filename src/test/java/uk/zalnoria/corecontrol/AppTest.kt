package uk.zalnoria.corecontrol

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstLaunchShowsTheEditionChoice() {
        app.onNodeWithText("Choose edition").assertExists()
        app.onNodeWithText("Standalone").assertExists()
        app.onNodeWithText("Sooloos").assertExists()
        app.onNodeWithText("Core").assertExists()
    }
}
