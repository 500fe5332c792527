/*
 * One radio stream, where id, name and url are required and all other details are optional.
 */
package uk.zalnoria.corecontrol.data

data class RadioStation(
    val id: String,
    val name: String,
    val url: String,
    val country: String?,
    val language: String?,
    val tags: String?,
    val codec: String?,
    val bitrate: Int?
)
