/*
 * Finds Core servers on the local network over DNS-SD. discover browses for services and resolves
 * each match, then filters it by its TXT attributes and reports each accepted one through
 * onResult. A single guarded finish step stops the browse and calls onFinished once, whether the
 * timeout, a failure, a stop or a thrown error triggers it.
 */
package uk.zalnoria.corecontrol.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean

class CoreDiscovery(context: Context) {
    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Runs the timeout and resolve retries on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun discover(
        timeoutMs: Long = 4_500,
        onResult: (DiscoveredCore) -> Unit,
        onFinished: (Throwable?) -> Unit
    ) {
        // Shared by finish and the resolve retry: once set, retries stop and any later finish call
        // does nothing.
        val finished = AtomicBoolean(false)
        var listener: NsdManager.DiscoveryListener? = null

        fun finish(error: Throwable? = null) {
            // The timeout, a failure and onDiscoveryStopped can all arrive here, and stopping
            // itself raises onDiscoveryStopped, so only the first call gets past this check.
            if (!finished.compareAndSet(false, true)) return
            // Any exception from stopping is swallowed so onFinished still runs.
            listener?.let { runCatching { nsd.stopServiceDiscovery(it) } }
            onFinished(error)
        }

        listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                finish(IllegalStateException("Core discovery failed ($errorCode)"))
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                finish()
            }

            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = finish()

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Accepts the found type with or without the trailing dot of SERVICE_TYPE.
                if (!serviceInfo.serviceType.startsWith(SERVICE_TYPE.removeSuffix("."))) return
                nsd.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                    // Older Android resolves one service at a time: a busy resolver is tried
                    // again shortly, until discovery finishes.
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE && !finished.get()) {
                            handler.postDelayed({ onServiceFound(serviceInfo) }, 200)
                        }
                    }

                    override fun onServiceResolved(info: NsdServiceInfo) {
                        val attributes = info.attributes

                        // Trimmed UTF-8 value of a TXT record attribute, or null when absent or empty.
                        fun attr(key: String): String? =
                            attributes[key]?.toString(Charsets.UTF_8)?.trim()?.takeIf { it.isNotEmpty() }

                        // Only the brimstone-core product is reported; a missing role is accepted,
                        // but an unknown role drops the service.
                        if (attr("product") != "brimstone-core") return
                        val role = attr("role")?.lowercase()
                        if (role != null && role !in setOf("standalone", "primary", "replica")) return
                        // A service without a resolved host address is skipped.
                        val resolvedHost = info.host?.hostAddress ?: return
                        val apiUrl = preferredApiUrl(
                            advertised = attr("api_url"),
                            resolvedHost = resolvedHost,
                            resolvedPort = info.port
                        ) ?: return
                        // name falls back to the service name, and to "Core" when that is blank.
                        onResult(
                            DiscoveredCore(
                                name = attr("name") ?: info.serviceName.ifBlank { "Core" },
                                url = apiUrl.trimEnd('/'),
                                nodeId = attr("node_id"),
                                role = role,
                                version = attr("version"),
                                tlsSha256 = attr("tls_sha256")?.normalizeFingerprint(),
                                routeHost = resolvedHost
                            )
                        )
                    }
                })
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
        }

        try {
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
            // The timeout is armed only after discoverServices returns; if that call throws,
            // finish reports the error instead.
            handler.postDelayed({ finish() }, timeoutMs)
        } catch (error: Throwable) {
            finish(error)
        }
    }

    internal fun preferredApiUrl(
        advertised: String?,
        resolvedHost: String,
        resolvedPort: Int
    ): String? {
        // An api_url that cannot be parsed is treated as absent.
        val advertisedUri = advertised?.let { runCatching { URI(it) }.getOrNull() }
        // Scheme comes from api_url when it is http or https; otherwise port 443 gives https and
        // any other port gives http.
        val scheme = advertisedUri?.scheme?.lowercase()
            ?.takeIf { it == "http" || it == "https" }
            ?: if (resolvedPort == 443) "https" else "http"
        val advertisedHost = advertisedUri?.host?.trimEnd('.')
            ?.removePrefix("[")?.removeSuffix("]")?.lowercase()
        val resolvedHostNormalized = resolvedHost.trim().removePrefix("[").removeSuffix("]").lowercase()

        if (advertisedUri != null && advertisedHost != null &&
            advertisedHost == resolvedHostNormalized &&
            (advertisedUri.scheme.equals("http", true) || advertisedUri.scheme.equals("https", true))
        ) {
            // Prefer the exact URL advertised by the Core when it names the
            // resolved address; otherwise the URL is built on the resolved address.
            return advertised!!.trimEnd('/')
        }

        var host = resolvedHost
        // Bare IPv6 addresses need brackets in a URL, so fe80::1 becomes [fe80::1].
        if (host.contains(':') && !host.startsWith("[")) {
            host = "[$host]"
        }
        // URI.port is -1 when api_url has no port, so the order is the api_url port, then the
        // resolved port, then the scheme default.
        val port = advertisedUri?.port?.takeIf { it > 0 }
            ?: resolvedPort.takeIf { it > 0 }
            ?: (if (scheme == "https") 443 else 80)
        val defaultPort = (scheme == "https" && port == 443) || (scheme == "http" && port == 80)
        return buildString {
            append(scheme)
            append("://")
            append(host)
            if (!defaultPort) append(":").append(port)
        }
    }

    private fun isLocalOnlyName(host: String): Boolean {
        val normalized = host.trim().trimEnd('.').lowercase()
        return normalized == "localhost" || normalized == "0.0.0.0" || normalized == "" ||
            normalized == "::1" || normalized.endsWith(".local")
    }

    /**
     * Keeps only hex digits after lowercasing, so "AB:CD:12" becomes "abcd12".
     */
    internal fun String.normalizeFingerprint(): String = lowercase().filter { it in 'a'..'f' || it in '0'..'9' }

    companion object {
        private const val SERVICE_TYPE = "_brimstone-core._tcp."
    }
}
