/*
 * Talks to a Sooloos message server over plain HTTP POSTs. It turns album search, album detail and
 * zone status replies into CoreAlbum, CoreEdition, CoreTrack and SooloosZone values, and sends
 * play, transport, volume and mute commands. Every public call goes through send or request, and
 * both call connect first so that a session id exists before anything is posted to sendrequests.
 * Request also tags the message with a fresh request id, then polls getresponses until a batch
 * carries that id, and the message extension picks the reply object out by its key suffix.
 */
package uk.zalnoria.corecontrol.api

import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import uk.zalnoria.corecontrol.data.CoreAlbum
import uk.zalnoria.corecontrol.data.CoreEdition
import uk.zalnoria.corecontrol.data.CoreTrack

/**
 * Holds one message session, created on first use and reused for every later call; a request the
 * server refuses drops it, so the next call opens a new one.
 */
class SooloosClient(host: String) {
    private val base = normalizeHost(host)
    /**
     * Null until connect succeeds. It is set back to null when dispatch or receive sees a non-200
     * status.
     */
    private var sessionId: String? = null

    companion object {
        /**
         * Whitespace is trimmed first so that the prefix checks can match. Only a leading scheme
         * is removed, but every trailing slash is stripped.
         */
        fun normalizeHost(raw: String): String {
            return raw
                .trim()
                .removePrefix("http://")
                .removePrefix("https://")
                .trimEnd('/')
        }

        private fun stableId(value: String): Int {
            val hash = value.hashCode()
            // abs(Int.MIN_VALUE) overflows and stays negative, so that one hash is mapped to 0 to
            // keep every id non-negative.
            return if (hash == Int.MIN_VALUE) 0 else abs(hash)
        }
    }

    /**
     * Starts at 1 and only ever grows, so no request id equals the 0 that send uses. It is not
     * reset when the session is dropped.
     */
    private var nextRequestId = 1

    /**
     * With the defaults, an empty substring asks for up to 1500 albums, and MaxTrackCount 0
     * requests no tracks.
     */
    suspend fun searchAlbums(query: String = "", max: Int = 1500): List<CoreAlbum> {
        val message = JSONObject()
            .put("Substring", query)
            .put("MaxAlbumCount", max)
            .put("MaxTrackCount", 0)
        val root = request("Sooloos.Msg.Music.FastSearchRequest", message)
        // A reply with no FastSearchResponse gives an empty list rather than an error.
        val response = root.message("FastSearchResponse") ?: return emptyList()
        val albums = response.optJSONArray("Albums") ?: JSONArray()
        // Entries that are not objects or have a blank id are skipped. The result is sorted
        // case-insensitively by artist, then by title.
        return (0 until albums.length()).mapNotNull { index ->
            val album = albums.optJSONObject(index) ?: return@mapNotNull null
            val id = album.optString("AlbumId:sooid").trim()
            if (id.isBlank()) return@mapNotNull null
            CoreAlbum(
                id = id,
                artist = album.optString("ArtistName", "Unknown artist"),
                title = album.optString("AlbumName", "Untitled"),
                editions = emptyList()
            )
        }.sortedWith(compareBy({ it.artist.lowercase() }, { it.title.lowercase() }))
    }

    /**
     * Throws when no Album message comes back. The result always holds exactly one edition, which
     * shares the album id.
     */
    suspend fun getAlbum(albumId: String): CoreAlbum {
        val response = request(
            "Sooloos.Msg.Music.GetAlbumRequest",
            JSONObject().put("AlbumId:sooid", albumId)
        ).message("Album") ?: error("Sooloos did not return album details.")
        // Falls back to the requested id when the reply leaves the id blank or missing.
        val id = response.optString("AlbumId:sooid").ifBlank { albumId }
        val tracks = response.optJSONArray("Tracks") ?: JSONArray()
        // Blank names become null for the tracks. The CoreAlbum built below uses optString
        // defaults instead, and those apply only when the key is absent, so a present blank name
        // stays blank there.
        val album = response.optString("AlbumName").takeIf { it.isNotBlank() }
        val artist = response.optString("ArtistName").takeIf { it.isNotBlank() }
        val parsedTracks = (0 until tracks.length()).mapNotNull { index ->
            val track = tracks.optJSONObject(index) ?: return@mapNotNull null
            val trackId = track.optString("TrackId:sooid")
            val file = track.optJSONObject("FileInfo") ?: JSONObject()
            // Zero or missing file fields become null. Index counts raw array positions, so a
            // third entry with no TrackName becomes "Track 3" with trackNumber "3".
            CoreTrack(
                id = stableId(trackId),
                path = "sooloos:$trackId",
                codec = file.optString("FileType").takeIf { it.isNotBlank() },
                channels = file.optInt("ChannelCount").takeIf { it > 0 },
                sampleRate = file.optInt("SampleRate").takeIf { it > 0 },
                bitDepth = file.optInt("BitsPerSample").takeIf { it > 0 },
                title = track.optString("TrackName").takeIf { it.isNotBlank() } ?: "Track ${index + 1}",
                artist = artist,
                album = album,
                trackNumber = track.optInt("TrackNumber", index + 1).toString()
            )
        }
        return CoreAlbum(
            id = id,
            artist = response.optString("ArtistName", "Unknown artist"),
            title = response.optString("AlbumName", "Untitled"),
            editions = listOf(
                CoreEdition(
                    id = id,
                    albumId = id,
                    title = response.optString("AlbumName", "Untitled"),
                    mediaType = "Sooloos",
                    sourceFormat = response.optString("Quality").takeIf { it.isNotBlank() },
                    releaseYear = null,
                    tracks = parsedTracks
                )
            )
        )
    }

    /**
     * Costs one list subscription plus one ZoneSubscribeRequest per zone, each of which may poll
     * up to four times. If a zone's status is missing, an empty object is used, so it shows state
     * "Unknown", volume 0 and not muted.
     */
    suspend fun zones(): List<SooloosZone> {
        val subscription = request(
            "Sooloos.Msg.Zones.ZoneListSubscribeRequest",
            JSONObject()
        ).message("ZoneListSubscriptionResponse") ?: return emptyList()
        // The zone array sits inside a "Zones" object under the subscription.
        val zones = subscription.optJSONObject("Zones")?.optJSONArray("Zones") ?: JSONArray()
        return (0 until zones.length()).mapNotNull { index ->
            val zone = zones.optJSONObject(index) ?: return@mapNotNull null
            val id = zone.optString("ZoneId:sooid").trim()
            if (id.isBlank()) return@mapNotNull null
            val status = request(
                "Sooloos.Msg.Zones.ZoneSubscribeRequest",
                JSONObject()
                    .put("ZoneId:sooid", id)
                    .put("SendPlayQueueState", true)
            ).message("ZoneSubscribeResponse")?.optJSONObject("Status") ?: JSONObject()
            val device = status.optJSONObject("AudioDevice") ?: JSONObject()
            val media = status.optJSONObject("Media") ?: JSONObject()
            SooloosZone(
                id = id,
                name = zone.optString("Name", "Meridian Zone"),
                state = status.optString("State", "Unknown"),
                volume = device.optInt("Volume", 0),
                muted = device.optBoolean("IsMuted", false),
                standby = device.optBoolean("IsStandby", false),
                title = media.optString("Title"),
                subtitle = media.optString("Subtitle")
            )
        }
    }

    /**
     * Uses send, so no reply is read and success means only that the server accepted the post.
     */
    suspend fun playAlbum(zoneId: String, albumId: String) = send(
        "Sooloos.Msg.Music.PlayAlbumRequest",
        JSONObject()
            .put("ZoneId:sooid", zoneId)
            .put("Priority", "Now")
            .put("AlbumId:sooid", albumId)
            .put("PicksOnly", false)
    )

    suspend fun transport(zoneId: String, action: String) {
        // Matching ignores case, and "resume" maps to Play. Any other action throws before any
        // network call.
        val control = when (action.lowercase()) {
            "pause" -> "Pause"
            "play", "resume" -> "Play"
            "stop" -> "Stop"
            "next" -> "Next"
            "previous" -> "Previous"
            else -> error("Unsupported Sooloos transport action.")
        }
        send("Sooloos.Msg.Zones.ZoneControlRequest", JSONObject().put("ZoneId:sooid", zoneId).put("Control", control))
    }

    /**
     * Values are clamped, so 130 is sent as 100 and -5 as 0.
     */
    suspend fun setVolume(zoneId: String, value: Int) = sendDevice(
        zoneId,
        "Sooloos.Msg.Zones.AudioDeviceSetVolume",
        JSONObject().put("Volume", value.coerceIn(0, 100))
    )

    suspend fun setMute(zoneId: String, muted: Boolean) = sendDevice(
        zoneId,
        "Sooloos.Msg.Zones.AudioDeviceMute",
        JSONObject().put("MuteType", if (muted) "Mute" else "Unmute")
    )

    /**
     * Wraps the device message under the key "Message:" plus type, inside a zone request addressed
     * to the AudioDevice.
     */
    private suspend fun sendDevice(zoneId: String, type: String, message: JSONObject) = send(
        "Sooloos.Msg.Zones.ZoneDeviceMessageRequest",
        JSONObject()
            .put("ZoneId:sooid", zoneId)
            .put("Device", "AudioDevice")
            .put("Message:$type", message)
    )

    private suspend fun connect() {
        // An existing session is reused without checking that it is still live. Only a failed post
        // clears it.
        if (sessionId != null) return
        val response = post("/message/session/newsession", null, null)
        // The header map is case-sensitive after toMap, so both spellings are tried.
        val sessionHeader = response.second["Message-Session"] ?: response.second["message-session"]
        // The status must be exactly 200 and the header non-blank. Otherwise sessionId stays null
        // and the call throws.
        if (response.first != 200 || sessionHeader.isNullOrBlank()) {
            error("Sooloos did not create a message session.")
        }
        sessionId = sessionHeader
    }

    private suspend fun send(type: String, message: JSONObject) {
        connect()
        // Request id 0 is never polled for.
        dispatch(type, message, 0)
    }

    private suspend fun request(type: String, message: JSONObject): JSONArray {
        connect()
        // The id is taken before dispatch, so a failed dispatch still uses it up.
        val requestId = nextRequestId++
        dispatch(type, message, requestId)
        return receive(requestId)
    }

    private suspend fun dispatch(type: String, message: JSONObject, requestId: Int) {
        // The server takes a batch, so the single message is wrapped in a one-element array.
        val body = JSONArray()
            .put(JSONObject().put("message:$type", message).put("requestid", requestId))
            .toString()
        val response = post("/message/session/sendrequests", body, sessionId)
        // Clears the session before throwing, so the next call starts a new one.
        if (response.first != 200) { sessionId = null; error("Sooloos rejected the request.") }
    }

    // Polls up to four times for a response batch containing the given request id.
    private suspend fun receive(requestId: Int): JSONArray {
        repeat(4) {
            val response = post("/message/session/getresponses", null, sessionId)
            if (response.first != 200) { sessionId = null; error("Sooloos response failed.") }
            // An unreadable body counts as an empty batch, so the loop polls again instead of
            // failing. A match returns the whole batch, and message then searches every row in it.
            val root = runCatching { JSONArray(response.third) }.getOrDefault(JSONArray())
            for (index in 0 until root.length()) {
                if (root.optJSONObject(index)?.optInt("requestid", -1) == requestId) return root
            }
        }
        // Reached after four polls with no matching row. The session is kept in this case.
        error("No Sooloos response was returned.")
    }

    // Finds the first "message:*<suffix>" entry across the response rows.
    private fun JSONArray.message(suffix: String): JSONObject? {
        for (index in 0 until length()) {
            val entry = optJSONObject(index) ?: continue
            val keys = entry.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // The first matching key wins. If its value is not an object, the result is null
                // even when later rows would match.
                if (key.startsWith("message:") && key.endsWith(suffix)) return entry.optJSONObject(key)
            }
        }
        return null
    }

    private suspend fun post(
        path: String,
        body: String?,
        sessionHeader: String?
    ): Triple<Int, Map<String, String>, String> = withContext(Dispatchers.IO) {
        // The URL always uses plain http, whatever scheme the caller gave.
        val connection = (URL("http://$base$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 6_000
            readTimeout = 8_000
            useCaches = false
            // Calls with no body post nothing and send no Content-Type header.
            doOutput = body != null
            if (body != null) setRequestProperty("Content-Type", "application/json")
            if (!sessionHeader.isNullOrBlank()) setRequestProperty("Message-Session", sessionHeader)
        }
        if (body != null) connection.outputStream.use { it.write(body.toByteArray()) }
        // Reading responseCode is what sends the request and waits for the status.
        val status = connection.responseCode
        // HttpURLConnection reports the status line under a null key, so that entry is dropped.
        // Only the first value of each header is kept.
        val headers = connection.headerFields
            .filterKeys { it != null }
            .mapNotNull { (key, values) -> values?.firstOrNull()?.let { key to it } }
            .toMap()
        // errorStream can be null, and orEmpty then turns the body into "".
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        connection.disconnect()
        Triple(status, headers, text)
    }
}
