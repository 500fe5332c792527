/*
 * Holds fixed composable lambdas (labels, icons and icon-plus-text button contents) that the media
 * and settings screens can pass as slot content. Each property is a val on a singleton object, so
 * each lambda is created once, on first access, and the same instance is reused on every
 * recomposition. Lambdas with a RowScope receiver fit Row-based slots such as button content, and
 * the LazyItemScope one fits a lazy list item. None of them reads or writes shared state.
 */
package uk.zalnoria.corecontrol.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Podcasts
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Suppresses warnings for properties that nothing in this module references, so dropping a use
 * elsewhere raises no warning here.
 */
@Suppress("unused")
object ComposableSingletonsMediaScreens {
    val radioLabel: @Composable () -> Unit = { Text("Radio") }

    /**
     * Uses a null contentDescription, so accessibility services treat the icon as decorative;
     * radioIconAlt below draws the same icon as a separate instance.
     */
    val radioIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Radio, contentDescription = null) }

    val podcastsLabel: @Composable () -> Unit = { Text("Podcasts") }

    val podcastsIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Podcasts, contentDescription = null) }

    val radioIconAlt: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Radio, contentDescription = null) }

    /**
     * The tinted variants pass BrimstonePurpleBright instead of using Icon's default content
     * colour.
     */
    val radioIconTinted: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Radio, contentDescription = null, tint = BrimstonePurpleBright) }

    /**
     * Unlike the null-description icons, this icon and the previous, stop and next icons give
     * screen readers a spoken label.
     */
    val playStationIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.PlayArrow, contentDescription = "Play station") }

    val podcastsIconAlt: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Podcasts, contentDescription = null) }

    val podcastsIconTinted: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Podcasts, contentDescription = null, tint = BrimstonePurpleBright) }

    val menuBookIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.MenuBook, contentDescription = null) }

    val menuBookIconTinted: @Composable () -> Unit = { Icon(imageVector = Icons.Default.MenuBook, contentDescription = null, tint = BrimstonePurpleBright) }

    val previousIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.SkipPrevious, contentDescription = "Previous") }

    val stopIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Stop, contentDescription = "Stop") }

    val nextIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.SkipNext, contentDescription = "Next") }

    /**
     * The LazyItemScope receiver means this lambda can only be invoked inside a lazy list item,
     * such as the content of an item call.
     */
    val settingsHeadline: @Composable LazyItemScope.() -> Unit = { Text("Settings", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall) }

    /**
     * The enclosing Row lays out the icon, a 5 dp gap and the text from start to end; every button
     * content below repeats this spacing, so changing it means editing each one.
     */
    val refreshButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
        Spacer(Modifier.width(5.dp))
        Text("Refresh")
    }

    val signOutButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Logout, contentDescription = null)
        Spacer(Modifier.width(5.dp))
        Text("Sign out")
    }

    val forgetCoreButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.DeleteOutline, contentDescription = null)
        Spacer(Modifier.width(5.dp))
        Text("Forget Core")
    }

    val rescanButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
        Spacer(Modifier.width(5.dp))
        Text("Rescan local music")
    }

    val sooloosAddressLabel: @Composable () -> Unit = { Text("Sooloos Core address") }

    val sooloosAddressPlaceholder: @Composable () -> Unit = { Text("192.168.1.50") }

    val connectSooloosButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Link, contentDescription = null)
        Spacer(Modifier.width(5.dp))
        Text("Connect Sooloos")
    }

    /**
     * Draws the same content as refreshButtonContent, but as a separate instance, so editing one
     * leaves the other unchanged.
     */
    val refreshOutlinedButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
        Spacer(Modifier.width(5.dp))
        Text("Refresh")
    }
}
