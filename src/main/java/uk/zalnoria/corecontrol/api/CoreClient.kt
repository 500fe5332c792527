/*
 * Wraps a Core server's JSON HTTP API in suspend calls for health, login, endpoints, catalog,
 * playback control, radio, podcasts and audiobooks. Each public method builds a relative path and
 * an optional JSON body and hands them to requestJson; most then pass the returned JSONObject to a
 * parse function. requestJson builds a fresh OkHttpClient through httpClientFor for every call.
 * That client may route the Core host to a stored address and, for HTTPS to a local host, checks
 * certificates by SHA-256 fingerprint against a pin read and saved through the constructor
 * callbacks. baseUrl and token are mutable and read on every request, so a caller must store
 * login's result in token before authenticated calls carry it.
 */
package uk.zalnoria.corecontrol.api

import android.net.Uri
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.time.Duration
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import uk.zalnoria.corecontrol.data.AudiobookItem
import uk.zalnoria.corecontrol.data.CoreAlbum
import uk.zalnoria.corecontrol.data.CoreEndpoint
import uk.zalnoria.corecontrol.data.CoreHealth
import uk.zalnoria.corecontrol.data.PlaybackStatus
import uk.zalnoria.corecontrol.data.PodcastSubscription
import uk.zalnoria.corecontrol.data.RadioStation
import uk.zalnoria.corecontrol.data.parseAlbums
import uk.zalnoria.corecontrol.data.parseAudiobooks
import uk.zalnoria.corecontrol.data.parseEndpoints
import uk.zalnoria.corecontrol.data.parseHealth
import uk.zalnoria.corecontrol.data.parsePlayback
import uk.zalnoria.corecontrol.data.parsePodcasts
import uk.zalnoria.corecontrol.data.parseRadioStations

/**
 * With the default callbacks, no route override is used and no pin is ever stored, so the hostname
 * verifier below rejects local HTTPS because the lookup returns null.
 */
class CoreClient(
    baseUrl: String,
    var token: String? = null,
    private val tlsPinLookup: (String) -> String? = { null },
    private val tlsPinSave: (String, String) -> Unit = { _, _ -> },
    private val routeHostLookup: (String) -> String? = { null }
) {
    var baseUrl: String = normalizeBaseUrl(baseUrl)
        set(value) {
            field = normalizeBaseUrl(value)
        }

    suspend fun health(): CoreHealth = parseHealth(requestJson("api/v1/health"))

    suspend fun login(username: String, password: String): String {
        val payload = JSONObject().put("username", username.trim()).put("password", password)
        // Login goes out without the bearer header even if a token is set. The username is trimmed
        // but the password is not, and getString throws JSONException if the reply has no token.
        return requestJson("api/v1/auth/login", "POST", payload, authenticated = false)
            .getString("token")
    }

    suspend fun endpoints(): List<CoreEndpoint> =
        parseEndpoints(requestJson("api/v1/endpoints"))

    suspend fun albums(): List<CoreAlbum> =
        parseAlbums(requestJson("api/v1/catalog/albums"))

    suspend fun playbackStatus(endpointId: String): PlaybackStatus =
        parsePlayback(requestJson("api/v1/endpoints/${Uri.encode(endpointId)}/status"))

    suspend fun play(endpointId: String, mediaIds: List<Int>) {
        // An empty list throws IllegalArgumentException before any request is made.
        require(mediaIds.isNotEmpty())
        val encodedId = Uri.encode(endpointId)
        // [7] posts {"media_id":7} to .../play, while [7,9] posts {"media_ids":[7,9]} to
        // .../programme.
        val (path, body) = if (mediaIds.size == 1) {
            "api/v1/endpoints/$encodedId/play" to JSONObject().put("media_id", mediaIds.first())
        } else {
            "api/v1/endpoints/$encodedId/programme" to
                JSONObject().put("media_ids", JSONArray(mediaIds))
        }
        requestJson(path, "POST", body)
    }

    suspend fun control(endpointId: String, action: String) {
        // The action is put into the path unencoded, so only these five values are accepted;
        // anything else throws IllegalArgumentException.
        require(action in setOf("pause", "resume", "stop", "next", "previous"))
        requestJson(
            "api/v1/playback/${Uri.encode(endpointId)}/control/$action",
            "POST"
        )
    }

    // Negative positions are sent as 0.0, and the Double is formatted by Kotlin, so 12 seconds
    // becomes "12.0".
    suspend fun seek(endpointId: String, positionSeconds: Double) {
        requestJson(
            "api/v1/playback/${Uri.encode(endpointId)}/control/seek" +
                "?position_seconds=${positionSeconds.coerceAtLeast(0.0)}",
            "POST"
        )
    }

    // Out-of-range levels are clamped, so 150 is sent as 100 and -5 as 0.
    suspend fun setVolume(endpointId: String, value: Int) {
        requestJson(
            "api/v1/playback/${Uri.encode(endpointId)}/volume?volume=${value.coerceIn(0, 100)}",
            "POST"
        )
    }

    suspend fun setMute(endpointId: String, muted: Boolean) {
        requestJson(
            "api/v1/playback/${Uri.encode(endpointId)}/mute?muted=$muted",
            "POST"
        )
    }

    // The limit is clamped to 1..100, so 0 asks for 1 station.
    suspend fun popularRadio(limit: Int = 60): List<RadioStation> =
        parseRadioStations(requestJson("api/v1/radio/popular?limit=${limit.coerceIn(1, 100)}"))

    // Here the ids travel in the JSON body, so they are not URI-encoded.
    suspend fun playRadio(stationId: String, endpointId: String) {
        requestJson(
            "api/v1/streaming/play",
            "POST",
            JSONObject()
                .put("provider", "internet_radio")
                .put("item_id", stationId)
                .put("endpoint_id", endpointId)
                .put("device", "default")
        )
    }

    suspend fun podcasts(): List<PodcastSubscription> =
        parsePodcasts(requestJson("api/v1/podcasts"))

    // The limit is clamped to 1..5000.
    suspend fun audiobooks(limit: Int = 500): List<AudiobookItem> =
        parseAudiobooks(
            requestJson("api/v1/library/audiobooks?limit=${limit.coerceIn(1, 5_000)}")
        )

    // Runs on the IO dispatcher because the OkHttp call below blocks. It returns the parsed body
    // or throws CoreApiException, CoreTlsException or an I/O or JSON exception.
    private suspend fun requestJson(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        authenticated: Boolean = true
    ): JSONObject = withContext(Dispatchers.IO) {
        val base = baseUrl.trimEnd('/')
        // normalizeBaseUrl turns a blank address into "", so an unset Core fails here with
        // IllegalArgumentException rather than as a malformed URL.
        require(base.startsWith("http://") || base.startsWith("https://")) {
            "Core address must start with http:// or https://"
        }
        // Trimming both sides leaves exactly one slash between the base and the path.
        val urlText = "$base/${path.trimStart('/')}"
        // The URL is parsed only to get the host and protocol for httpClientFor; a malformed
        // address throws MalformedURLException.
        val url = URL(urlText)
        val client = httpClientFor(url)
        val request = Request.Builder()
            .url(urlText)
            .header("Accept", "application/json")
            .apply {
                // A null or blank token sends no Authorization header instead of "Bearer null".
                if (authenticated && !token.isNullOrBlank()) {
                    header("Authorization", "Bearer $token")
                }
            }
        val requestBody = body?.toString()?.toRequestBody(JSON_MEDIA)
        // OkHttp needs a body for POST and PUT, so EMPTY_BODY stands in when none is given; other
        // methods pass the body, which may be null, straight through.
        when (method.uppercase()) {
            "GET" -> request.get()
            "POST" -> request.post(requestBody ?: EMPTY_BODY)
            "PUT" -> request.put(requestBody ?: EMPTY_BODY)
            "DELETE" -> if (requestBody != null) request.delete(requestBody) else request.delete()
            "HEAD" -> request.head()
            else -> request.method(method.uppercase(), requestBody)
        }

        val call = client.newCall(request.build())
        // Only handshake failures are rewrapped as CoreTlsException; timeouts and other exceptions
        // propagate unchanged.
        val response = try {
            call.execute()
        } catch (error: SSLHandshakeException) {
            throw CoreTlsException(
                "Core HTTPS certificate could not be verified. If the Core certificate was " +
                    "replaced, forget this Core and reconnect. (${error.message ?: "TLS handshake failed"})"
            )
        }
        response.use {
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                // The message is taken from detail, then message, then error. A non-JSON body
                // falls back to the generic text, so a 401 with {"detail":"Invalid token"} becomes
                // CoreApiException(401, "Invalid token").
                val message = runCatching {
                    val json = JSONObject(text)
                    json.optString("detail")
                        .ifBlank { json.optString("message") }
                        .ifBlank { json.optString("error") }
                        .ifBlank { "Core request failed (${it.code})" }
                }.getOrDefault("Core request failed (${it.code})")
                throw CoreApiException(it.code, message)
            }
            // A blank success body, such as a 204, would make JSONObject throw, so a one-entry
            // placeholder object is returned instead.
            if (text.isBlank()) JSONObject().put("", true) else JSONObject(text)
        }
    }

    // Each request gets its own client with a 7 s connect and 30 s read timeout, and redirects are
    // followed, including between HTTP and HTTPS.
    private fun httpClientFor(url: URL): OkHttpClient {
        val host = normalizeHost(url.host)
        // Route addresses are keyed by the normalized host, and a blank stored value counts as no
        // route.
        val routeIp = routeHostLookup(host)?.trim()?.takeIf { it.isNotEmpty() }
        return OkHttpClient.Builder()
            .connectTimeout(Duration.ofSeconds(7))
            .readTimeout(Duration.ofSeconds(30))
            .followRedirects(true)
            .followSslRedirects(true)
            .apply {
                if (routeIp != null) {
                    // Resolve the Core host to the configured route address
                    dns(object : Dns {
                        override fun lookup(hostname: String): List<InetAddress> {
                            // Only the Core host is overridden; any other name, such as a redirect
                            // target, goes through system DNS.
                            return if (normalizeHost(hostname) == host) {
                                listOf(InetAddress.getByName(routeIp))
                            } else {
                                Dns.SYSTEM.lookup(hostname)
                            }
                        }
                    })
                }
                // Public hosts and plain HTTP keep the platform's default certificate and hostname
                // checks.
                if (url.protocol.equals("https", ignoreCase = true) && isLocalHost(host)) {
                    val trustManager = localTrustManager(host)
                    val sslContext = SSLContext.getInstance("TLS").apply {
                        init(null, arrayOf<TrustManager>(trustManager), null)
                    }
                    sslSocketFactory(sslContext.socketFactory, trustManager)
                    // Local hosts are verified by the pinned certificate fingerprint, not the host name
                    hostnameVerifier { _, session ->
                        val certificate = runCatching {
                            // A missing or unreadable peer certificate rejects the connection.
                            session.peerCertificates.firstOrNull() as? X509Certificate
                        }.getOrNull() ?: return@hostnameVerifier false
                        val presented = sha256(certificate)
                        // checkServerTrusted runs earlier in the handshake and saves a first-seen
                        // pin, so this check passes only if tlsPinSave stores it where
                        // tlsPinLookup reads it; a null lookup never equals the fingerprint.
                        tlsPinLookup(host)?.let(::normalizeFingerprint) == presented
                    }
                }
            }
            .build()
    }

    // Pins the first certificate seen for a host and rejects any later different one
    private fun localTrustManager(host: String): X509TrustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String) {
            // The trust manager is used only on the client side, so this path always throws.
            throw CertificateException("Client certificates are not accepted.")
        }

        override fun checkServerTrusted(
            chain: Array<out X509Certificate>?,
            authType: String
        ) {
            val certificate = chain?.firstOrNull()
                ?: throw CertificateException("Core did not present a certificate.")
            // Expired or not-yet-valid certificates are rejected even when the fingerprint
            // matches.
            certificate.checkValidity()
            val presented = sha256(certificate)
            // The stored pin is normalized, so "AB:CD..." and "abcd..." compare equal; an empty
            // stored value counts as no pin.
            val pinned = tlsPinLookup(host)?.let(::normalizeFingerprint)?.takeIf { it.isNotEmpty() }
            if (pinned != null && pinned != presented) {
                throw CertificateException(
                    "Core certificate changed for $host. " +
                        "Stored ${displayFingerprint(pinned)}, received ${displayFingerprint(presented)}."
                )
            }
            // On first contact the presented fingerprint is stored, and every later handshake for
            // this host must match it.
            if (pinned == null) tlsPinSave(host, presented)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    // Hashes the DER encoding and returns 64 lowercase hex characters.
    private fun sha256(certificate: X509Certificate): String =
        MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
            .joinToString("") { "%02x".format(it) }

    // Drops separators and every character other than a hex digit, so "AB:cd " becomes "abcd".
    private fun normalizeFingerprint(value: String): String =
        value.lowercase().filter { it in '0'..'9' || it in 'a'..'f' }

    // "abcd" is shown as "ab:cd".
    private fun displayFingerprint(value: String): String =
        normalizeFingerprint(value).chunked(2).joinToString(":")

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        private val EMPTY_BODY = ByteArray(0).toRequestBody(null)

        fun normalizeBaseUrl(raw: String): String {
            val value = raw.trim().trimEnd('/')
            if (value.isBlank()) return ""
            return if (value.startsWith("http://") || value.startsWith("https://")) value else "http://$value"
        }

        fun isLocalHost(raw: String): Boolean {
            val host = normalizeHost(raw)
            if (host == "localhost" || host.endsWith(".local") || host == "::1") return true
            // For a name, getByName may perform a blocking DNS lookup; a failed lookup gives null
            // and the host is treated as not local.
            val address = runCatching { InetAddress.getByName(host) }.getOrNull()
            if (address?.isLoopbackAddress == true ||
                address?.isSiteLocalAddress == true ||
                address?.isLinkLocalAddress == true
            ) return true
            if (address is Inet4Address) {
                val parts = address.address.map { it.toInt() and 0xff }
                return parts[0] == 10 || parts[0] == 172 && parts[1] in 16..31 ||
                    parts[0] == 192 && parts[1] == 168 || parts[0] == 169 && parts[1] == 254
            }
            return false
        }

        // "[::1]" becomes "::1", and "Core.Local." becomes "core.local", so IPv6 literals and
        // trailing-dot names compare equal to their plain forms.
        private fun normalizeHost(host: String): String =
            host.trim().trim('[', ']').trimEnd('.').lowercase()
    }
}
