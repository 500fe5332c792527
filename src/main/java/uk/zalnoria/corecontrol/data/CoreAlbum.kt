/*
 * Album value grouping one or more editions under an artist and title.
 */
package uk.zalnoria.corecontrol.data

data class CoreAlbum(
    val id: String,
    val artist: String,
    val title: String,
    val editions: List<CoreEdition>,
) {
    /**
     * Returns only the first edition's tracks, or an empty list when editions is empty.
     */
    val tracks: List<CoreTrack>
        get() = editions.firstOrNull()?.tracks.orEmpty()
}
