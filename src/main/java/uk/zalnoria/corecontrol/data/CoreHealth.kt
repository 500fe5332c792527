/*
 * Health report: ok flag, service name and version, plus named boolean capabilities.
 */
package uk.zalnoria.corecontrol.data

data class CoreHealth(
    val ok: Boolean,
    val service: String,
    val version: String,
    val capabilities: Map<String, Boolean>,
)
