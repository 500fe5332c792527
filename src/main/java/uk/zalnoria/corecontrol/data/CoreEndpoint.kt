/*
 * One endpoint's identity, kind and online flag; address and capabilities may be null.
 */
package uk.zalnoria.corecontrol.data

data class CoreEndpoint(
    val id: String,
    val name: String,
    val kind: String,
    val address: String?,
    val online: Boolean,
    val capabilities: CoreEndpointCapabilities?,
)
