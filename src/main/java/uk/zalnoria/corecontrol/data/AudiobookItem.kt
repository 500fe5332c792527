/*
 * Immutable audiobook record: required id and title, other metadata nullable.
 */
package uk.zalnoria.corecontrol.data

data class AudiobookItem(
    val id: String,
    val title: String,
    val author: String?,
    val album: String?,
    val duration: Double?,
    val codec: String?,
    val availability: String?,
)
