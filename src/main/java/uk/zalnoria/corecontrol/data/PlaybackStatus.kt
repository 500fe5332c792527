/*
 * Holds one snapshot of a player's state, track details, position, volume and the controls it
 * offers, with nullable fields allowed to be absent.
 */
package uk.zalnoria.corecontrol.data

data class PlaybackStatus(
    val state: String,
    val playing: Boolean,
    val transport: String?,
    val title: String?,
    val artist: String?,
    val album: String?,
    val positionSeconds: Double?,
    val durationSeconds: Double?,
    val controls: Set<String>,
    val volume: Int?,
    val muted: Boolean?,
    val standby: Boolean?,
)
