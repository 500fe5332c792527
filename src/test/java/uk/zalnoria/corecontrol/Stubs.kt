package uk.zalnoria.corecontrol

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Runs a stand-in from stubs/ on a free loopback port for one test; [address] is where it listens. */
class Stub(private val script: String, private vararg val args: String) : ExternalResource() {
    private lateinit var process: Process
    lateinit var address: String

    public override fun before() {
        process = ProcessBuilder("python3", "stubs/$script", "--port", "0", *args)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        address = process.inputStream.bufferedReader().readLine().substringAfter(" on ")
    }

    public override fun after() {
        process.destroy()
        process.waitFor()
    }
}

/**
 * androidx keeps the first Application in a static AndroidViewModelFactory, so every later test's
 * CoreViewModel would get the first test's Application (and its saved settings). Cleared before
 * each test's activity starts: a rule ordered before the compose rule.
 */
class FreshApplication : ExternalResource() {
    public override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

/** Whether any node's text contains [text]. */
fun ComposeTestRule.shows(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

/** Lets the main looper's clock run on until [condition] holds, while the IO threads work. */
fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(15_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    condition()
}
