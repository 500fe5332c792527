package uk.zalnoria.corecontrol.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.zalnoria.corecontrol.ControlEdition
import uk.zalnoria.corecontrol.CoreViewModel
import uk.zalnoria.corecontrol.ui.ComposableSingletonsMediaScreens as Pieces

@Composable fun RadioScreen(model: CoreViewModel) {
    MediaList("Radio", "${model.radioStations.size} stations") {
        items(model.radioStations, key = { it.id }) { station ->
            MediaRow(station.name, listOfNotNull(station.country, station.language, station.codec, station.bitrate?.let { "$it kbps" }), Pieces.radioIconTinted) {
                IconButton({ model.playRadio(station) }, content = Pieces.playStationIcon)
            }
        }
    }
}

@Composable fun PodcastsScreen(model: CoreViewModel) {
    MediaList("Podcasts", "${model.podcasts.size} subscriptions") {
        items(model.podcasts, key = { it.id }) { podcast ->
            MediaRow(podcast.name, listOfNotNull(podcast.feedTitle, podcast.episodeCount?.let { "$it episodes" }), Pieces.podcastsIconTinted)
        }
    }
}

@Composable fun AudiobooksScreen(model: CoreViewModel) {
    MediaList("Audiobooks", "${model.audiobooks.size} audiobooks") {
        items(model.audiobooks, key = { it.id }) { book ->
            // Duration is in seconds, e.g. 5400.0 shows as "1 h 30 min".
            val duration = book.duration?.toInt()?.let { "${it / 3600} h ${it % 3600 / 60} min" }
            MediaRow(book.title, listOfNotNull(book.author, book.album, duration, book.codec, book.availability), Pieces.menuBookIconTinted)
        }
    }
}

@Composable fun SettingsScreen(model: CoreViewModel) {
    var host by remember { mutableStateOf(model.sooloosHost) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp, 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item(content = Pieces.settingsHeadline)
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button({ model.refreshAll() }, content = Pieces.refreshButtonContent)
                when (model.edition) {
                    ControlEdition.CORE -> {
                        OutlinedButton({ model.signOut() }, content = Pieces.signOutButtonContent)
                        OutlinedButton({ model.forgetCore() }, content = Pieces.forgetCoreButtonContent)
                    }
                    ControlEdition.STANDALONE -> OutlinedButton({ model.refreshAll() }, content = Pieces.rescanButtonContent)
                    ControlEdition.SOOLOOS -> Unit
                }
            }
        }
        if (model.edition == ControlEdition.SOOLOOS) item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(host, { host = it }, Modifier.weight(1f), label = Pieces.sooloosAddressLabel, placeholder = Pieces.sooloosAddressPlaceholder, singleLine = true)
                Button({ model.updateSooloosHost(host) }, content = Pieces.connectSooloosButtonContent)
            }
        }
    }
}

@Composable private fun MediaList(title: String, count: String, content: LazyListScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(18.dp, 14.dp)) {
            Text(title, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
            Text(count, color = BrimstoneMuted, style = MaterialTheme.typography.bodySmall)
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp), content = content)
    }
}

@Composable private fun MediaRow(title: String, details: List<String>, icon: @Composable () -> Unit, trailing: @Composable (() -> Unit)? = null) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { if (details.isNotEmpty()) Text(details.joinToString(" · "), color = BrimstoneMuted) },
        leadingContent = icon,
        trailingContent = trailing,
        colors = ListItemDefaults.colors(containerColor = BrimstoneBlack),
    )
}
