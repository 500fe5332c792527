/*
 * Turns JSON response bodies into the app's data models, with one parse function per kind of
 * response. Each function reads its fields with the lenient opt* accessors, uses an empty
 * JSONArray when a list is absent, skips entries that are not JSON objects, and fills gaps with
 * fixed defaults or null. The two extension helpers normalise text and string lists. No state is
 * shared between calls.
 */
package uk.zalnoria.corecontrol.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null for a missing key, a JSON null, a blank string or the literal text "null", and
 * otherwise the trimmed text. For example, " Jazz " gives "Jazz" and " null " gives null.
 */
fun JSONObject.nullableString(key: String): String? {
    if (!has(key) || isNull(key)) {
        return null
    }

    return optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }
}

/**
 * Trims each element and drops blanks, and the set removes duplicates, so ["play", " play", ""]
 * yields {"play"}.
 */
fun JSONArray.stringSet(): Set<String> {
    return (0 until length())
        .mapNotNull { index -> optString(index).trim().takeIf { it.isNotEmpty() } }
        .toSet()
}

fun parseHealth(root: JSONObject): CoreHealth {
    // Copies every capability key; a value that can't be read as a boolean is stored as false, and
    // a missing object gives an empty map.
    val capabilities = root.optJSONObject("capabilities")?.let { caps ->
        val result = mutableMapOf<String, Boolean>()
        val keys = caps.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            result[key] = caps.optBoolean(key, false)
        }
        result
    } ?: emptyMap()

    return CoreHealth(
        ok = root.optBoolean("ok", false),
        service = root.optString("service"),
        version = root.optString("version"),
        capabilities = capabilities,
    )
}

fun parseEndpoints(root: JSONObject): List<CoreEndpoint> {
    val array = root.optJSONArray("endpoints") ?: JSONArray()
    val result = mutableListOf<CoreEndpoint>()

    for (index in 0 until array.length()) {
        val endpoint = array.optJSONObject(index) ?: continue
        val caps = endpoint.optJSONObject("capabilities")
        // Capabilities stay null when no object is reported, which keeps "not reported" apart from
        // an empty controls set.
        val parsedCaps = caps?.let {
            CoreEndpointCapabilities(
                controls = (it.optJSONArray("controls") ?: JSONArray()).stringSet(),
                controlApi = it.nullableString("control_api"),
                programmePlayback = it.optBoolean("programme_playback", false),
                uriPlayback = it.optBoolean("uri_playback", false),
            )
        }

        result += CoreEndpoint(
            id = endpoint.optString("id"),
            name = endpoint.optString("name", endpoint.optString("id")),
            kind = endpoint.optString("kind", "endpoint"),
            address = endpoint.nullableString("address"),
            online = if (endpoint.has("online")) endpoint.optBoolean("online", true) else true,
            capabilities = parsedCaps,
        )
    }

    return result
}

private fun parseTrack(track: JSONObject): CoreTrack {
    // Metadata is optional; without it title, artist, album and track number are all null, and the
    // track number stays text.
    val metadata = track.optJSONObject("metadata")
    return CoreTrack(
        id = track.optInt("id"),
        path = track.optString("path"),
        codec = track.nullableString("codec"),
        channels = if (track.has("channels") && !track.isNull("channels")) track.optInt("channels") else null,
        sampleRate = if (track.has("sample_rate") && !track.isNull("sample_rate")) track.optInt("sample_rate") else null,
        bitDepth = if (track.has("bit_depth") && !track.isNull("bit_depth")) track.optInt("bit_depth") else null,
        title = metadata?.nullableString("title"),
        artist = metadata?.nullableString("artist"),
        album = metadata?.nullableString("album"),
        trackNumber = metadata?.nullableString("track"),
    )
}

/**
 * Walks albums, then editions, then tracks, skipping non-object entries at each level, so a
 * malformed track drops only that track.
 */
fun parseAlbums(root: JSONObject): List<CoreAlbum> {
    val array = root.optJSONArray("albums") ?: JSONArray()
    val result = mutableListOf<CoreAlbum>()

    for (index in 0 until array.length()) {
        val album = array.optJSONObject(index) ?: continue
        val editionsArray = album.optJSONArray("editions") ?: JSONArray()
        val editions = mutableListOf<CoreEdition>()

        for (editionIndex in 0 until editionsArray.length()) {
            val edition = editionsArray.optJSONObject(editionIndex) ?: continue
            val tracksArray = edition.optJSONArray("tracks") ?: JSONArray()
            val tracks = mutableListOf<CoreTrack>()

            for (trackIndex in 0 until tracksArray.length()) {
                val track = tracksArray.optJSONObject(trackIndex) ?: continue
                tracks += parseTrack(track)
            }

            editions += CoreEdition(
                id = edition.optString("id"),
                albumId = edition.optString("album_id", album.optString("id")),
                title = edition.optString("title", album.optString("title")),
                mediaType = edition.nullableString("media_type"),
                sourceFormat = edition.nullableString("source_format"),
                releaseYear = edition.nullableString("release_year"),
                tracks = tracks,
            )
        }

        result += CoreAlbum(
            id = album.optString("id"),
            artist = album.optString("artist", "Unknown artist"),
            title = album.optString("title", "Untitled"),
            editions = editions,
        )
    }

    return result
}

fun parsePlayback(root: JSONObject): PlaybackStatus {
    val controls = (root.optJSONArray("controls") ?: JSONArray()).stringSet()

    return PlaybackStatus(
        state = root.optString("state", "unknown"),
        playing = root.optBoolean("playing", false),
        transport = root.nullableString("transport"),
        title = root.nullableString("title"),
        artist = root.nullableString("artist"),
        album = root.nullableString("album"),
        positionSeconds = if (root.has("position_seconds") && !root.isNull("position_seconds")) root.optDouble("position_seconds") else null,
        durationSeconds = if (root.has("duration_seconds") && !root.isNull("duration_seconds")) root.optDouble("duration_seconds") else null,
        controls = controls,
        volume = if (root.has("volume") && !root.isNull("volume")) root.optInt("volume") else null,
        muted = if (root.has("muted") && !root.isNull("muted")) root.optBoolean("muted") else null,
        standby = if (root.has("standby") && !root.isNull("standby")) root.optBoolean("standby") else null,
    )
}

fun parseRadioStations(root: JSONObject): List<RadioStation> {
    val array = root.optJSONArray("stations") ?: JSONArray()
    val result = mutableListOf<RadioStation>()

    for (index in 0 until array.length()) {
        val station = array.optJSONObject(index) ?: continue

        result += RadioStation(
            id = station.optString("id"),
            name = station.optString("name", "Radio"),
            url = station.optString("url"),
            country = station.nullableString("country"),
            language = station.nullableString("language"),
            tags = station.nullableString("tags"),
            codec = station.nullableString("codec"),
            bitrate = if (station.has("bitrate") && !station.isNull("bitrate")) station.optInt("bitrate") else null,
        )
    }

    return result
}

fun parsePodcasts(root: JSONObject): List<PodcastSubscription> {
    val array = root.optJSONArray("subscriptions") ?: JSONArray()
    val result = mutableListOf<PodcastSubscription>()

    for (index in 0 until array.length()) {
        val item = array.optJSONObject(index) ?: continue
        val metadata = item.optJSONObject("metadata")

        result += PodcastSubscription(
            id = item.optString("id"),
            name = item.optString("name", "Podcast"),
            url = item.optString("url"),
            feedTitle = metadata?.nullableString("feed_title"),
            episodeCount = if (metadata != null && metadata.has("episode_count") && !metadata.isNull("episode_count")) metadata.optInt("episode_count") else null,
        )
    }

    return result
}

fun parseAudiobooks(root: JSONObject): List<AudiobookItem> {
    val array = root.optJSONArray("items") ?: JSONArray()
    val result = mutableListOf<AudiobookItem>()

    for (index in 0 until array.length()) {
        val item = array.optJSONObject(index) ?: continue
        val metadata = item.optJSONObject("metadata")

        // Takes the first non-blank of title, book_title, album, then "Audiobook". For example,
        // with no title, book_title " " and album "Tales", the result is "Tales".
        val title = item.nullableString("title")
            ?: metadata?.nullableString("book_title")
            ?: metadata?.nullableString("album")
            ?: "Audiobook"

        // The author has no fixed default, so it can be null.
        val author = metadata?.nullableString("author")
            ?: metadata?.nullableString("album_artist")
            ?: item.nullableString("artist")

        result += AudiobookItem(
            id = item.optString("item_id"),
            title = title,
            author = author,
            album = item.nullableString("album"),
            duration = if (item.has("duration") && !item.isNull("duration")) item.optDouble("duration") else null,
            codec = item.nullableString("codec"),
            availability = item.nullableString("availability"),
        )
    }

    return result
}
