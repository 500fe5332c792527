/*
 * Compose screens for browsing an album library: a searchable grid of album cards, or a detail
 * view listing one album's tracks. Which one shows depends only on the view model's selected
 * album. Opening, closing and playback are all handed to CoreViewModel through openAlbum,
 * closeAlbum, playAlbum and playTrack, so the screens keep no navigation state of their own.
 * Search text is the only local state, and it filters the album list as the user types.
 */
package uk.zalnoria.corecontrol.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items as gridItems
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import uk.zalnoria.corecontrol.CoreViewModel
import uk.zalnoria.corecontrol.data.CoreAlbum
import uk.zalnoria.corecontrol.data.CoreTrack

@Composable
fun MusicScreen(model: CoreViewModel) {
    val album = model.selectedAlbum
    // The selection check comes before the search state is remembered, so the query exists only
    // while the grid is composed and is not kept while the detail view is open.
    if (album != null) {
        return AlbumDetailScreen(model, album)
    }
    var query by remember { mutableStateOf("") }
    // Albums whose artist or title contains the trimmed, lower-cased query
    val filtered = remember(model.albums, query) {
        // The result is recomputed only when the album list or the query changes. A blank or
        // whitespace-only query shows every album; " Blue " becomes "blue" and matches an artist
        // "Blues Band" or a title "Deep Blue".
        val normalized = query.trim().lowercase()
        if (normalized.isBlank()) model.albums
        else model.albums.filter { it.artist.lowercase().contains(normalized) || it.title.lowercase().contains(normalized) }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(18.dp, 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Your Music", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
                // The count is of the filtered albums, not the whole library.
                Text("${filtered.size} albums", color = BrimstoneMuted, style = MaterialTheme.typography.bodySmall)
            }
            OutlinedTextField(query, { query = it }, Modifier.widthIn(min = 180.dp, max = 380.dp), label = { Text("Search music") }, leadingIcon = { Icon(Icons.Default.Search, null) }, singleLine = true)
        }
        // Adaptive cells fit as many columns of at least 210dp as the width allows, counting the
        // 12dp spacing. At 700dp wide, 672dp remains after padding, (672 + 12) / (210 + 12) gives
        // 3 columns, and the spare width is shared among them.
        LazyVerticalGrid(GridCells.Adaptive(210.dp), Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Album ids serve as keys so cards keep their identity while the filter changes; ids
            // must be unique, since Compose rejects duplicate keys.
            gridItems(filtered, key = { it.id }) { item -> AlbumCard(item, { model.openAlbum(item) }, { model.playAlbum(item) }) }
        }
    }
}

@Composable internal fun AlbumCard(album: CoreAlbum, onOpen: () -> Unit, onPlay: () -> Unit) {
    // A tap anywhere on the card opens the album, while the play button inside starts playback.
    ElevatedCard(Modifier.fillMaxWidth().clickable(onClick = onOpen), colors = CardDefaults.elevatedCardColors(containerColor = BrimstonePanel)) {
        Column {
            // The art area's height follows its width, so a 310dp-wide card gets a 200dp-tall
            // placeholder.
            Box(Modifier.fillMaxWidth().aspectRatio(1.55f), contentAlignment = Alignment.Center) {
                Surface(Modifier.size(82.dp), RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.primaryContainer) { Icon(Icons.Default.Album, null, Modifier.padding(19.dp)) }
            }
            Column(Modifier.padding(14.dp, 0.dp, 10.dp, 13.dp)) {
                Text(album.title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(album.artist, color = BrimstoneMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(7.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only editions are pluralised by count: 1 gives "1 edition", while 0 or 2
                    // give "editions"; tracks always read "tracks".
                    Text("${album.editions.size} edition${if (album.editions.size == 1) "" else "s"} · ${album.tracks.size} tracks", Modifier.weight(1f), color = BrimstoneMuted, style = MaterialTheme.typography.labelSmall)
                    // Albums without tracks cannot be played from the card.
                    IconButton(onPlay, enabled = album.tracks.isNotEmpty()) { Icon(Icons.Default.PlayArrow, "Play album") }
                }
            }
        }
    }
}

@Composable private fun AlbumDetailScreen(model: CoreViewModel, album: CoreAlbum) {
    // Only the first edition's metadata is shown; with no editions this is null and the metadata
    // line is skipped.
    val edition = album.editions.firstOrNull()
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ model.closeAlbum() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Column(Modifier.weight(1f)) { Text(album.title, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall); Text(album.artist, color = BrimstoneMuted) }
            Button({ model.playAlbum(album) }, enabled = album.tracks.isNotEmpty()) { Icon(Icons.Default.PlayArrow, null); Spacer(Modifier.width(8.dp)); Text("Play Album") }
        }
        // Missing fields are dropped before joining, so year 1999, no media type, format "FLAC"
        // and 3 editions give "1999 · FLAC · 3 editions".
        edition?.let { picked ->
            Text(listOfNotNull(picked.releaseYear, picked.mediaType, picked.sourceFormat, if (album.editions.size > 1) "${album.editions.size} editions" else null).joinToString(" · "), Modifier.padding(22.dp, 4.dp), color = BrimstoneMuted, style = MaterialTheme.typography.labelMedium)
        }
        HorizontalDivider(color = BrimstoneLine)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
            // Rows are keyed by track id, so track ids must be unique within the album.
            items(album.tracks, key = { it.id }) { track -> TrackRow(track) { model.playTrack(track) } }
        }
    }
}

@Composable internal fun TrackRow(track: CoreTrack, onPlay: () -> Unit) {
    // Details appear in a fixed order (codec, sample rate, bit depth, channels), and any field
    // that is null is left out.
    val details = buildList {
        track.codec?.let { add(it.uppercase()) }
        // The rate is given in hertz and divided as a double, so 44100 shows as "44.1 kHz" and
        // 48000 as "48.0 kHz".
        track.sampleRate?.let { add("${it / 1000.0} kHz") }
        track.bitDepth?.let { add("${it}-bit") }
        track.channels?.let { add("$it ch") }
    }.joinToString(" · ")
    // Untitled tracks show the file name after the last '/', or the whole path if it has none. The
    // supporting line is omitted when no details exist, and a bullet stands in for a missing track
    // number.
    ListItem(
        headlineContent = { Text(track.title ?: track.path.substringAfterLast('/'), maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = { if (details.isNotBlank()) Text(details, color = BrimstoneMuted) },
        leadingContent = { Text(track.trackNumber ?: "•", color = BrimstonePurpleBright, style = MaterialTheme.typography.labelLarge) },
        trailingContent = { IconButton(onPlay) { Icon(Icons.Default.PlayArrow, "Play track") } },
        colors = ListItemDefaults.colors(containerColor = BrimstoneBlack)
    )
}
