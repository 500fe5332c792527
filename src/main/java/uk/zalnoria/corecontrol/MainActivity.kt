/*
 * Activity that switches the window to edge-to-edge drawing on creation and then hands its whole
 * content to the CoreControlApp composable.
 */
package uk.zalnoria.corecontrol

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import uk.zalnoria.corecontrol.ui.CoreControlApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CoreControlApp()
        }
    }
}
