/*
 * Immutable zone snapshot: identity, playback state, volume, mute, standby and display text.
 */
package uk.zalnoria.corecontrol.api

data class SooloosZone(
    val id: String,
    val name: String,
    val state: String,
    val volume: Int,
    val muted: Boolean,
    val standby: Boolean,
    val title: String,
    val subtitle: String,
)
