/*
 * Holds one podcast subscription: its feed URL plus an optional feed title and episode count.
 */
package uk.zalnoria.corecontrol.data

data class PodcastSubscription(
    val id: String,
    val name: String,
    val url: String,
    val feedTitle: String?,
    val episodeCount: Int?,
)
