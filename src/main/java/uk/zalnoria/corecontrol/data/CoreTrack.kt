/*
 * Holds one parsed track, whose audio properties and tag text may each be null.
 */
package uk.zalnoria.corecontrol.data

data class CoreTrack(
    val id: Int,
    val path: String,
    val codec: String?,
    val channels: Int?,
    val sampleRate: Int?,
    val bitDepth: Int?,
    val title: String?,
    val artist: String?,
    val album: String?,
    val trackNumber: String?,
)
