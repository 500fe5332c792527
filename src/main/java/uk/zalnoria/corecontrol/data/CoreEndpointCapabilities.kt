/*
 * Endpoint capability flags; each defaults to empty, null or false if not given.
 */
package uk.zalnoria.corecontrol.data

data class CoreEndpointCapabilities(
    val controls: Set<String> = emptySet(),
    val controlApi: String? = null,
    val programmePlayback: Boolean = false,
    val uriPlayback: Boolean = false,
)
