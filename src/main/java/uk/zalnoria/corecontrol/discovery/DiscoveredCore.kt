/*
 * One discovered Core, with its API base URL, resolved host and optional metadata.
 */
package uk.zalnoria.corecontrol.discovery

data class DiscoveredCore(
    val name: String,
    val url: String,
    val nodeId: String?,
    val role: String?,
    val version: String?,
    val tlsSha256: String? = null,
    val routeHost: String? = null
)
