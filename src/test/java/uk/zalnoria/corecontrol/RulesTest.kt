package uk.zalnoria.corecontrol

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.zalnoria.corecontrol.api.CoreApiException
import uk.zalnoria.corecontrol.api.CoreClient
import uk.zalnoria.corecontrol.api.CoreTlsException
import uk.zalnoria.corecontrol.api.SooloosClient
import uk.zalnoria.corecontrol.data.nullableString
import uk.zalnoria.corecontrol.data.parseAlbums
import uk.zalnoria.corecontrol.data.parseAudiobooks
import uk.zalnoria.corecontrol.data.parseEndpoints
import uk.zalnoria.corecontrol.data.parseHealth
import uk.zalnoria.corecontrol.data.parsePlayback
import uk.zalnoria.corecontrol.discovery.CoreDiscovery

/** The rules the jobs rest on: JSON parsers, CoreClient, SooloosClient, discovery URLs, editions. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun json(text: String) = JSONObject(text)

    @Test
    fun nullableStringTreatsAbsentNullBlankAndTheWordNullAsAbsent() {
        val obj = json("""{"a": null, "b": "  ", "c": "null", "d": " x "}""")
        listOf("missing", "a", "b", "c").forEach { assertNull(it, obj.nullableString(it)) }
        assertEquals("x", obj.nullableString("d"))
    }

    @Test
    fun parsersSkipNonObjectsAndFallBack() {
        val endpoints = parseEndpoints(json("""{"endpoints": [1, {"id": "e1"},
            {"id": "e2", "name": "Two", "online": false, "capabilities": {"controls": ["pause", " ", "pause"]}}]}"""))
        assertEquals(listOf("e1", "Two"), endpoints.map { it.name })
        assertEquals("endpoint", endpoints[0].kind)
        assertTrue(endpoints[0].online)
        assertNull(endpoints[0].capabilities)
        assertFalse(endpoints[1].online)
        assertEquals(setOf("pause"), endpoints[1].capabilities?.controls)

        val album = parseAlbums(json("""{"albums": ["x", {"id": "a", "title": "T", "editions": [
            {"id": "e", "tracks": ["junk", {"id": 7, "channels": null, "metadata": {"title": "Song", "track": "null"}}]}]}]}""")).single()
        assertEquals("Unknown artist", album.artist)
        assertEquals("a" to "T", album.editions.single().let { it.albumId to it.title })
        val track = album.tracks.single()
        assertEquals(7 to "Song", track.id to track.title)
        assertNull(track.channels)
        assertNull(track.trackNumber)

        val books = parseAudiobooks(json("""{"items": [{"item_id": "1", "metadata": {"album": "A", "album_artist": "B"}},
            {"item_id": "2", "title": " ", "artist": "C"}]}"""))
        assertEquals(listOf("A" to "B", "Audiobook" to "C"), books.map { it.title to it.author })

        val status = parsePlayback(json("{}"))
        assertEquals("unknown", status.state)
        assertFalse(status.playing)
        assertNull(status.volume)
        assertTrue(status.controls.isEmpty())

        val health = parseHealth(json("""{"ok": true, "service": "core", "capabilities": {"x": true, "y": "maybe"}}"""))
        assertEquals(mapOf("x" to true, "y" to false), health.capabilities)
    }

    @Test
    fun coreAddressesAndLocalHosts() {
        assertEquals("http://core.lan:8080", CoreClient.normalizeBaseUrl("  core.lan:8080/ "))
        assertEquals("https://core.lan", CoreClient.normalizeBaseUrl("https://core.lan/"))
        assertEquals("", CoreClient.normalizeBaseUrl("  "))
        listOf("localhost", "studio.local", "[::1]", "127.0.0.1", "10.1.2.3", "172.20.0.1", "192.168.1.5", "169.254.0.9")
            .forEach { assertTrue(it, CoreClient.isLocalHost(it)) }
        listOf("8.8.8.8", "172.32.0.1").forEach { assertFalse(it, CoreClient.isLocalHost(it)) }
    }

    @Test
    fun coreErrorsCarryTheServersDetail() = runBlocking {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(401).setBody("""{"detail": "Bad token"}"""))
            server.enqueue(MockResponse().setResponseCode(500).setBody("""{"message": "Boom"}"""))
            server.enqueue(MockResponse().setResponseCode(502).setBody("not json"))
            val client = CoreClient(server.url("/").toString(), token = "t")
            listOf(401 to "Bad token", 500 to "Boom", 502 to "Core request failed (502)").forEach { (code, message) ->
                val error = runCatching { client.endpoints() }.exceptionOrNull() as CoreApiException
                assertEquals(code to message, error.statusCode to error.message)
            }
            assertEquals("Bearer t", server.takeRequest().getHeader("Authorization"))
        }
    }

    @Test
    fun localHttpsPinsTheFirstCertificateAndRefusesAChangedOne() = runBlocking {
        val pins = mutableMapOf<String, String>()
        fun serve(server: MockWebServer) = server.apply {
            val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            repeat(2) { enqueue(MockResponse().setBody("""{"ok": true, "service": "core", "version": "1"}""")) }
        }
        fun client(server: MockWebServer) = CoreClient(server.url("/").toString(), tlsPinLookup = { pins[it] }, tlsPinSave = { host, pin -> pins[host] = pin })
        serve(MockWebServer()).use { first ->
            assertTrue(client(first).health().ok)
            assertEquals(setOf("localhost"), pins.keys)
            assertTrue(client(first).health().ok)
        }
        serve(MockWebServer()).use { changed ->
            val error = runCatching { client(changed).health() }.exceptionOrNull()
            assertTrue(error is CoreTlsException)
            assertTrue(error!!.message, error.message!!.contains("Core certificate changed for localhost"))
        }
    }

    @Test
    fun sooloosSessionsRepliesAndActions() = runBlocking {
        MockWebServer().use { server ->
            val client = SooloosClient("http://127.0.0.1:${server.port}/")
            server.enqueue(MockResponse())
            assertEquals("Sooloos did not create a message session.", runCatching { client.zones() }.exceptionOrNull()?.message)
            server.enqueue(MockResponse().addHeader("Message-Session", "s1"))
            server.enqueue(MockResponse())
            server.enqueue(MockResponse().setBody("[]"))
            server.enqueue(MockResponse().setBody("""[{"message:Sooloos.Msg.Music.FastSearchResponse": {"Albums": [
                {"AlbumId:sooid": "b", "ArtistName": "Zed", "AlbumName": "One"}, {"ArtistName": "No id"},
                {"AlbumId:sooid": "a", "ArtistName": "amy", "AlbumName": "Two"}]}, "requestid": 1}]"""))
            assertEquals(listOf("a", "b"), client.searchAlbums().map { it.id })
            // A session the server no longer knows is dropped, and the next call opens a new one.
            server.enqueue(MockResponse().setResponseCode(403))
            assertEquals("Sooloos rejected the request.", runCatching { client.zones() }.exceptionOrNull()?.message)
            server.enqueue(MockResponse().addHeader("Message-Session", "s2"))
            server.enqueue(MockResponse())
            server.enqueue(MockResponse().setBody("""[{"message:Sooloos.Msg.Zones.ZoneListSubscriptionResponse": {}, "requestid": 3}]"""))
            assertTrue(client.zones().isEmpty())
            assertEquals("s2", List(server.requestCount) { server.takeRequest() }.last().getHeader("Message-Session"))
            val sent = server.requestCount
            assertThrows(IllegalStateException::class.java) { runBlocking { client.transport("z", "rewind") } }
            assertEquals(sent, server.requestCount)
        }
    }

    @Test
    fun discoveryPrefersTheAdvertisedUrlOnlyForTheResolvedHost() {
        val discovery = CoreDiscovery(ApplicationProvider.getApplicationContext())
        assertEquals("https://192.168.1.9:9443", discovery.preferredApiUrl("https://192.168.1.9:9443/", "192.168.1.9", 8080))
        assertEquals("https://10.0.0.2:9443", discovery.preferredApiUrl("https://core.example:9443", "10.0.0.2", 8080))
        assertEquals("http://[fe80::1]", discovery.preferredApiUrl(null, "fe80::1", 80))
        assertEquals("https://10.0.0.2", discovery.preferredApiUrl("not a url", "10.0.0.2", 443))
    }

    @Test
    fun storedEditionsFallBackToCore() {
        assertEquals(ControlEdition.SOOLOOS, ControlEdition.fromStored("Sooloos"))
        assertEquals(ControlEdition.STANDALONE, ControlEdition.fromStored("standalone"))
        assertEquals(ControlEdition.CORE, ControlEdition.fromStored(""))
        assertEquals(ControlEdition.CORE, ControlEdition.fromStored("bogus"))
    }
}
