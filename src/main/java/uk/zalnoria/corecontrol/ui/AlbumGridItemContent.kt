package uk.zalnoria.corecontrol.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import uk.zalnoria.corecontrol.CoreViewModel
import uk.zalnoria.corecontrol.data.CoreAlbum

/**
 * Item content for the album grid: shows an [AlbumCard] that opens the album or plays it.
 */
private class AlbumGridItemContent(
    private val items: List<Any>,
    private val vm: CoreViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // The cast throws ClassCastException for any element that isn't a CoreAlbum, so items must
        // hold only albums.
        val album = items[i] as CoreAlbum
        // Both callbacks capture album, so open and play act on this card's album.
        AlbumCard(album = album, onOpen = { vm.openAlbum(album) }, onPlay = { vm.playAlbum(album) })
    }
}
