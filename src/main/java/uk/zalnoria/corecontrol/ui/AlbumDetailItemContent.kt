package uk.zalnoria.corecontrol.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.zalnoria.corecontrol.CoreViewModel
import uk.zalnoria.corecontrol.data.CoreTrack

/**
 * Item content for [AlbumDetailScreen]'s track list: shows a [TrackRow] that plays the track
 * when clicked.
 */
private class AlbumDetailItemContent(
    private val items: List<Any>,
    private val vm: CoreViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The cast throws ClassCastException for any element that isn't a CoreTrack, so items must
        // hold only tracks.
        val track = items[i] as CoreTrack
        // The lambda captures track, so a click plays this row's track.
        TrackRow(track = track, onPlay = { vm.playTrack(track) })
    }
}
