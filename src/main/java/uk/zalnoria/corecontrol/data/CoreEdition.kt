/*
 * One edition's release details and track list, tied to its album through albumId.
 */
package uk.zalnoria.corecontrol.data

data class CoreEdition(
    val id: String,
    val albumId: String,
    val title: String,
    val mediaType: String?,
    val sourceFormat: String?,
    val releaseYear: String?,
    val tracks: List<CoreTrack>,
)
