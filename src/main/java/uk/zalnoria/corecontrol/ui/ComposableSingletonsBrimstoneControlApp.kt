/*
 * Holds fixed composable lambdas for labels, icons and small layouts, meant to be passed as slot
 * content such as field labels, a placeholder, button content or a navigation rail header. As
 * top-level vals, each lambda is created once when the file's class loads and then reused rather
 * than rebuilt at each call site.
 */
package uk.zalnoria.corecontrol.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

val chooseEditionText: @Composable () -> Unit = { Text("Choose edition") }

/**
 * A null contentDescription makes accessibility services skip the icon, so its meaning rests on
 * nearby text.
 */
val tuneIcon: @Composable () -> Unit = { Icon(Icons.Default.Tune, contentDescription = null, modifier = Modifier.size(17.dp)) }

val noCoreOutputsText: @Composable () -> Unit = { Text("No Core outputs online") }

/**
 * The ColumnScope receiver means this can only run inside a column-like layout, stacking 8dp, 28dp
 * and 10dp into a 46dp header.
 */
val navigationRailContent: @Composable ColumnScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
    Icon(Icons.Default.Album, contentDescription = null, modifier = Modifier.size(28.dp), tint = BrimstonePurpleBright)
    Spacer(Modifier.height(10.dp))
}

val coreAddressLabel: @Composable () -> Unit = { Text("Core address") }

val coreAddressPlaceholder: @Composable () -> Unit = { Text("http://core-address") }

val usernameLabel: @Composable () -> Unit = { Text("Username") }

val passwordLabel: @Composable () -> Unit = { Text("Password") }

/**
 * The RowScope receiver lays the parts out horizontally, with the 6dp spacer between icon and
 * label.
 */
val connectButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Login, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Connect")
}
