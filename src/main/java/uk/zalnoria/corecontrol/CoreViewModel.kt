/*
 * Holds the app's screen state for three control editions and sends each user action to whichever
 * edition is active. Standalone plays albums from the device's library through one MediaPlayer.
 * Sooloos talks to a configured host through SooloosClient. Core talks to a signed-in server
 * through CoreClient. Loading follows one path: activateEdition or refreshAll calls the edition's
 * load*Internal, which fills endpoints, albums and the selected output, then
 * refreshPlaybackInternal fills `playback`. Commands go through `action`, which runs them in
 * viewModelScope, turns failures into errorMessage and rebuilds the status line. SecureStore keeps
 * the edition, addresses, token, Sooloos zone and TLS pins, so init can resume the last chosen
 * edition.
 */
package uk.zalnoria.corecontrol

import android.app.Application
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.zalnoria.corecontrol.api.CoreApiException
import uk.zalnoria.corecontrol.api.CoreClient
import uk.zalnoria.corecontrol.api.SooloosClient
import uk.zalnoria.corecontrol.api.SooloosZone
import uk.zalnoria.corecontrol.data.AudiobookItem
import uk.zalnoria.corecontrol.data.CoreAlbum
import uk.zalnoria.corecontrol.data.CoreEndpoint
import uk.zalnoria.corecontrol.data.CoreEndpointCapabilities
import uk.zalnoria.corecontrol.data.CoreTrack
import uk.zalnoria.corecontrol.data.LocalMediaLibrary
import uk.zalnoria.corecontrol.data.PlaybackStatus
import uk.zalnoria.corecontrol.data.PodcastSubscription
import uk.zalnoria.corecontrol.data.RadioStation
import uk.zalnoria.corecontrol.discovery.CoreDiscovery
import uk.zalnoria.corecontrol.discovery.DiscoveredCore
import uk.zalnoria.corecontrol.security.SecureStore

/**
 * Uses AndroidViewModel so the application context can reach the store, discovery, library and
 * player, which all live as long as this view model; onCleared releases the player.
 */
class CoreViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application
    private val store = SecureStore(application)
    private val discovery = CoreDiscovery(application)
    private val localLibrary = LocalMediaLibrary(application)
    /**
     * Single player for all Standalone playback; each new track resets and re-prepares it rather
     * than creating another instance.
     */
    internal val localPlayer = MediaPlayer()

    private fun coreClient(
        url: String,
        token: String? = null,
    ): CoreClient = CoreClient(
        baseUrl = url,
        token = token,
        tlsPinLookup = { host -> store.tlsPin(host) },
        tlsPinSave = { host, sha256 -> store.saveTlsPin(host, sha256) },
        routeHostLookup = { logicalHost ->
            val savedUrl = try { URI(store.coreUrl) } catch (_: Throwable) { null }
            val savedLogicalHost = savedUrl?.host
            val routeHost = store.coreRouteHost
            routeHost.takeIf {
                // A blank route host, or a saved URL that failed to parse (null host), makes this
                // false, so no route host is used.
                it.isNotBlank() && savedLogicalHost.equals(logicalHost, ignoreCase = true)
            }
        },
    )

    /**
     * Starts from the stored URL and token. connect, chooseDiscoveredCore and forgetCore replace
     * it; signOut and a 401 in reconnectStored only clear its token in place.
     */
    private var client = coreClient(store.coreUrl, store.loadToken())
    /**
     * Created lazily from sooloosHost by the command paths when null, replaced by
     * updateSooloosHost, and rebuilt on every loadSooloosInternal.
     */
    private var sooloosClient: SooloosClient? = null
    /**
     * Last zone list fetched; refreshPlaybackInternal keeps it when a fresh fetch fails.
     */
    private var sooloosZones: List<SooloosZone> = emptyList()
    /**
     * Tracks the completion listener steps through; only Standalone's playTrack and playAlbum set
     * it.
     */
    internal var localQueue: List<CoreTrack> = emptyList()
    /**
     * -1 means nothing queued; localPlaybackStatus reads the current track's metadata at this
     * index.
     */
    internal var localQueueIndex = -1
    /**
     * Percent 0–100, kept apart from localMuted so unmuting restores the earlier level.
     */
    private var localVolume = 100
    private var localMuted = false

    /**
     * Restored from the store; editionChosen stays false until the user picks an edition, which
     * keeps init from activating anything.
     */
    var edition by mutableStateOf(ControlEdition.fromStored(store.edition))
        private set
    var editionChosen by mutableStateOf(store.hasEditionChoice)
        private set
    var coreUrl by mutableStateOf(store.coreUrl)
        private set
    var username by mutableStateOf(store.username)
        private set
    var sooloosHost by mutableStateOf(store.sooloosHost)
        private set
    /**
     * Standalone and Sooloos set this true without any network check; Core sets it only after a
     * health check passes.
     */
    var connected by mutableStateOf(false)
        private set
    var coreVersion by mutableStateOf("")
        private set
    var statusMessage by mutableStateOf("Not connected")
        private set
    /**
     * Set by connect, reconnectStored, refreshAll and Sooloos album loading; commands run through
     * `action` leave it alone.
     */
    var busy by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var albums by mutableStateOf<List<CoreAlbum>>(emptyList())
        private set
    var endpoints by mutableStateOf<List<CoreEndpoint>>(emptyList())
        private set
    /**
     * Holds a Core endpoint id, a Sooloos zone id, or "local" in Standalone.
     */
    var selectedEndpointId by mutableStateOf<String?>(null)
        private set
    var playback by mutableStateOf<PlaybackStatus?>(null)
        private set
    var radioStations by mutableStateOf<List<RadioStation>>(emptyList())
        private set
    var podcasts by mutableStateOf<List<PodcastSubscription>>(emptyList())
        private set
    var audiobooks by mutableStateOf<List<AudiobookItem>>(emptyList())
        private set
    var discoveredCores by mutableStateOf<List<DiscoveredCore>>(emptyList())
        private set
    var discovering by mutableStateOf(false)
        private set
    /**
     * Besides the detail view, playTrack uses the open album as the Standalone queue and as the
     * album Sooloos plays.
     */
    var selectedAlbum by mutableStateOf<CoreAlbum?>(null)
        private set

    init {
        // In Standalone with a next track, the index advances and that track starts. Example:
        // queue of 3 at index 1 moves to 2; at index 2, 3 < 3 fails, so playback is refreshed to
        // show the ended state.
        localPlayer.setOnCompletionListener {
            if (edition == ControlEdition.STANDALONE && localQueueIndex + 1 < localQueue.size) {
                localQueueIndex += 1
                viewModelScope.launch { playCurrentLocalTrack() }
            } else refreshPlayback()
        }
        // On first launch nothing connects until switchEdition records a choice.
        if (editionChosen) activateEdition() else {
            connected = false
            statusMessage = "Choose Standalone, Sooloos or Core"
        }
    }

    /**
     * The choice is saved even when unchanged, so picking the already-stored edition on first
     * launch still sets editionChosen. It activates because `unchanged` also needs editionChosen.
     * Re-picking the current edition afterwards returns before any state is cleared.
     */
    fun switchEdition(next: ControlEdition) {
        val unchanged = next == edition && editionChosen
        edition = next
        editionChosen = true
        store.edition = next.stored
        if (unchanged) return
        // Only Standalone's controls reach the local player, so it stops playing here.
        if (runCatching { localPlayer.isPlaying }.getOrDefault(false)) localPlayer.pause()
        // The open album belongs to the previous edition's library, so it is closed along with the
        // runtime lists.
        selectedAlbum = null
        clearRuntimeState()
        activateEdition()
    }

    /**
     * Core begins disconnected and reconnects only when both a URL and a token exist. Standalone
     * and Sooloos are marked connected at once and load their content through refreshAll.
     */
    private fun activateEdition() {
        when (edition) {
            ControlEdition.CORE -> {
                connected = false
                statusMessage = "Core Edition · sign in required"
                if (coreUrl.isNotBlank() && !client.token.isNullOrBlank()) reconnectStored()
            }
            ControlEdition.STANDALONE -> {
                connected = true
                selectedEndpointId = "local"
                endpoints = listOf(localEndpoint())
                refreshAll()
            }
            ControlEdition.SOOLOOS -> {
                connected = true
                statusMessage = if (sooloosHost.isBlank()) "Sooloos Edition · set Sooloos Core in Settings" else "Sooloos Edition · connecting…"
                refreshAll()
            }
        }
    }

    /**
     * Leaves connected, statusMessage and selectedAlbum to the caller; the cached Sooloos zones
     * are cleared too so a later load starts fresh.
     */
    private fun clearRuntimeState() {
        albums = emptyList()
        endpoints = emptyList()
        selectedEndpointId = null
        playback = null
        radioStations = emptyList()
        podcasts = emptyList()
        audiobooks = emptyList()
        sooloosZones = emptyList()
    }

    fun hasLocalMediaPermission(): Boolean = localLibrary.hasPermission()

    /**
     * Lets the screen reload the local library once the media permission is granted or revoked.
     */
    fun onLocalMediaPermissionChanged() {
        if (edition == ControlEdition.STANDALONE) refreshAll()
    }

    /**
     * Only updates the visible fields; the store and client are not changed until connect
     * succeeds. A blank user becomes "admin".
     */
    fun updateConnectionFields(url: String, user: String) {
        coreUrl = CoreClient.normalizeBaseUrl(url)
        username = user.trim().ifBlank { "admin" }
    }

    /**
     * Inputs are checked before anything changes. The edition then switches to Core and is saved
     * before the network call. The candidate client starts without a token and is adopted only
     * after health reports ok from service "core" and login returns a token. A failed attempt
     * therefore keeps the previous client and stored credentials.
     */
    fun connect(url: String, user: String, password: String) {
        val normalized = CoreClient.normalizeBaseUrl(url)
        if (normalized.isBlank()) {
            errorMessage = "Enter a Core address or use Discover."
            return
        }
        if (password.isBlank()) {
            errorMessage = "Enter the Core password."
            return
        }

        edition = ControlEdition.CORE
        store.edition = edition.stored
        viewModelScope.launch {
            busy = true
            errorMessage = null
            statusMessage = "Connecting…"
            try {
                val candidate = coreClient(normalized)
                val health = candidate.health()
                if (!health.ok || !health.service.equals("core", ignoreCase = true)) {
                    throw IllegalArgumentException("That address is not a Brimstone Core.")
                }
                val cleanUser = user.trim().ifBlank { "admin" }
                val token = candidate.login(cleanUser, password)
                candidate.token = token
                client = candidate
                store.coreUrl = normalized
                store.username = cleanUser.takeIf { user.isNotBlank() } ?: "admin"
                store.saveToken(token)
                coreUrl = normalized
                username = store.username
                coreVersion = health.version
                connected = true
                // A failure while loading content also reaches the catch below and marks the
                // session disconnected, though the token has already been saved.
                loadCoreInternal()
            } catch (t: Throwable) {
                connected = false
                statusMessage = "Core Edition · connection failed"
                errorMessage = t.message ?: "Unable to connect to Core."
            } finally {
                busy = false
            }
        }
    }

    /**
     * The guard runs inside the coroutine, so it sees the state at launch time. Unlike connect,
     * only health.ok is checked, not the service name.
     */
    fun reconnectStored() {
        viewModelScope.launch {
            if (edition != ControlEdition.CORE || coreUrl.isBlank() || client.token.isNullOrBlank()) return@launch
            busy = true
            errorMessage = null
            try {
                val health = client.health()
                if (!health.ok) throw IllegalArgumentException("Core health check failed.")
                coreVersion = health.version
                connected = true
                loadCoreInternal()
            } catch (t: Throwable) {
                connected = false
                statusMessage = "Core Edition · sign in required"
                // A 401 drops the token from both the store and the client, so activateEdition
                // will not retry it. Other errors keep the token and show the message.
                if (t is CoreApiException && t.statusCode == 401) {
                    store.clearToken()
                    client.token = null
                } else errorMessage = t.message
            } finally {
                busy = false
            }
        }
    }

    /**
     * Core content is loaded only when connected; otherwise this just toggles busy.
     */
    fun refreshAll() {
        viewModelScope.launch {
            busy = true
            errorMessage = null
            try {
                when (edition) {
                    ControlEdition.CORE -> if (connected) loadCoreInternal()
                    ControlEdition.STANDALONE -> loadStandaloneInternal()
                    ControlEdition.SOOLOOS -> loadSooloosInternal()
                }
            } catch (t: Throwable) {
                errorMessage = t.message ?: "Refresh failed."
                statusMessage = "${edition.label} Edition · refresh failed"
            } finally {
                busy = false
            }
        }
    }

    /**
     * Offline endpoints are dropped. The current selection is kept if still listed, else the first
     * endpoint (or null) is chosen. Endpoint and album failures propagate to the caller. Radio,
     * podcasts and audiobooks each fall back to an empty list on their own.
     */
    private suspend fun loadCoreInternal() {
        endpoints = client.endpoints().filter { it.online }
        if (selectedEndpointId !in endpoints.map { it.id }) {
            selectedEndpointId = endpoints.firstOrNull()?.id
        }
        // Sorted by artist, then title, both lowercased. Example: "beatles"/"Help!" and
        // "Beatles"/"Abbey Road" order as Abbey Road, then Help!.
        albums = client.albums().sortedWith(compareBy({ it.artist.lowercase() }, { it.title.lowercase() }))
        radioStations = runCatching { client.popularRadio(60) }.getOrDefault(emptyList())
        podcasts = runCatching { client.podcasts() }.getOrDefault(emptyList())
        audiobooks = runCatching { client.audiobooks(1000) }.getOrDefault(emptyList())
        refreshPlaybackInternal()
        statusMessage = "Core Edition · ${albums.size} albums · ${endpoints.size} outputs"
    }

    /**
     * Only the library scan moves to the IO dispatcher; state writes stay on the view model's
     * dispatcher. Without media permission the status asks for access whatever the album count.
     */
    private suspend fun loadStandaloneInternal() {
        connected = true
        endpoints = listOf(localEndpoint())
        selectedEndpointId = "local"
        radioStations = emptyList()
        podcasts = emptyList()
        audiobooks = emptyList()
        albums = withContext(Dispatchers.IO) { localLibrary.loadAlbums() }
        refreshPlaybackInternal()
        statusMessage = if (localLibrary.hasPermission()) {
            "Standalone Edition · ${albums.size} local albums"
        } else "Standalone Edition · allow Music & audio access"
    }

    /**
     * A blank host clears the content and returns early. Otherwise a new client loads albums and
     * zones. The saved zone is restored if it still exists, else the first zone is used, and the
     * result is saved back.
     */
    private suspend fun loadSooloosInternal() {
        connected = true
        radioStations = emptyList()
        podcasts = emptyList()
        audiobooks = emptyList()
        if (sooloosHost.isBlank()) {
            albums = emptyList(); endpoints = emptyList(); selectedEndpointId = null; playback = null
            statusMessage = "Sooloos Edition · set Sooloos Core in Settings"
            return
        }
        val sooloos = SooloosClient(sooloosHost).also { sooloosClient = it }
        albums = sooloos.searchAlbums()
        sooloosZones = sooloos.zones()
        val zones = sooloosZones
        endpoints = sooloosZones.map { sooloosEndpoint(it) }
        // Example: saved "z2" with zones [z1, z3] is not found, so z1 is selected and stored.
        selectedEndpointId = store.sooloosZoneId.takeIf { saved -> sooloosZones.any { it.id == saved } }
            ?: sooloosZones.firstOrNull()?.id
        selectedEndpointId?.let { store.sooloosZoneId = it }
        refreshPlaybackInternal()
        statusMessage = "Sooloos Edition · ${albums.size} albums · ${zones.size} zones"
    }

    /**
     * The normalized host is shown and saved; a blank host drops the client so later commands
     * rebuild it from sooloosHost.
     */
    fun updateSooloosHost(value: String) {
        val host = SooloosClient.normalizeHost(value)
        sooloosHost = host
        store.sooloosHost = host
        sooloosClient = if (host.isBlank()) null else SooloosClient(host)
        if (edition == ControlEdition.SOOLOOS) refreshAll()
    }

    /**
     * The id is not checked against endpoints; Sooloos also remembers it as the zone to restore
     * next load.
     */
    fun selectEndpoint(endpointId: String) {
        selectedEndpointId = endpointId
        if (edition == ControlEdition.SOOLOOS) store.sooloosZoneId = endpointId
        viewModelScope.launch { refreshPlaybackInternal() }
    }

    fun refreshPlayback() {
        viewModelScope.launch { refreshPlaybackInternal() }
    }

    /**
     * Core status errors give null playback rather than an error message. Sooloos has no
     * single-zone status call here, so zones are re-fetched, the previous list is kept on failure,
     * endpoints are rebuilt, and the selected zone's status becomes playback.
     */
    internal suspend fun refreshPlaybackInternal() {
        when (edition) {
            ControlEdition.CORE -> {
                val id = selectedEndpointId ?: run { playback = null; return }
                playback = runCatching { client.playbackStatus(id) }.getOrNull()
            }
            ControlEdition.STANDALONE -> playback = localPlaybackStatus()
            ControlEdition.SOOLOOS -> {
                if (sooloosHost.isBlank()) { playback = null; return }
                val sooloos = sooloosClient ?: SooloosClient(sooloosHost).also { sooloosClient = it }
                sooloosZones = runCatching { sooloos.zones() }.getOrDefault(sooloosZones)
                endpoints = sooloosZones.map { sooloosEndpoint(it) }
                playback = sooloosZones.firstOrNull { it.id == selectedEndpointId }?.let { sooloosPlayback(it) }
            }
        }
    }

    /**
     * A Sooloos album with no editions is treated as a summary and fetched in full. On failure the
     * error is shown and the summary opens as it is. Other albums open directly.
     */
    fun openAlbum(album: CoreAlbum) {
        if (edition == ControlEdition.SOOLOOS && album.editions.isEmpty()) {
            viewModelScope.launch {
                busy = true
                selectedAlbum = runCatching {
                    (sooloosClient ?: SooloosClient(sooloosHost).also { sooloosClient = it }).getAlbum(album.id)
                }.getOrElse {
                    errorMessage = it.message ?: "Unable to load Sooloos album."
                    album
                }
                busy = false
            }
        } else selectedAlbum = album
    }

    fun closeAlbum() { selectedAlbum = null }

    /**
     * Core sends just this track's id. Standalone queues the album holding the track. Sooloos has
     * no per-track play here and plays the whole open album.
     */
    fun playTrack(track: CoreTrack) {
        when (edition) {
            ControlEdition.CORE -> {
                val endpoint = selectedEndpointId ?: run { errorMessage = "Choose an output first."; return }
                action("Playing ${track.title ?: "track"}…") {
                    client.play(endpoint, listOf(track.id))
                    delay(350)
                    refreshPlaybackInternal()
                }
            }
            ControlEdition.STANDALONE -> {
                // Falls back to the first loaded album containing the track when no album is open.
                val album = selectedAlbum ?: albums.firstOrNull { candidate -> candidate.tracks.any { it.id == track.id } }
                localQueue = album?.tracks.orEmpty()
                // A track missing from the queue gives -1, coerced to 0; with an empty queue the
                // completion listener then never advances.
                localQueueIndex = localQueue.indexOfFirst { it.id == track.id }.coerceAtLeast(0)
                action("Playing ${track.title ?: "track"}…") { playLocalTrackInternal(track) }
            }
            ControlEdition.SOOLOOS -> {
                val album = selectedAlbum ?: run { errorMessage = "Open the Sooloos album first."; return }
                playAlbum(album)
            }
        }
    }

    /**
     * Core plays only the first edition's tracks. Standalone queues the whole album from index 0.
     * Sooloos starts the album by id in the selected zone.
     */
    fun playAlbum(album: CoreAlbum) {
        when (edition) {
            ControlEdition.CORE -> {
                val endpoint = selectedEndpointId ?: run { errorMessage = "Choose an output first."; return }
                val ids = album.editions.firstOrNull()?.tracks.orEmpty().map { it.id }
                if (ids.isEmpty()) { errorMessage = "This album has no playable tracks."; return }
                action("Playing ${album.title}…") {
                    client.play(endpoint, ids)
                    delay(350)
                    refreshPlaybackInternal()
                }
            }
            ControlEdition.STANDALONE -> {
                val tracks = album.tracks
                if (tracks.isEmpty()) { errorMessage = "This local album has no playable tracks."; return }
                localQueue = tracks
                localQueueIndex = 0
                action("Playing ${album.title}…") { playLocalTrackInternal(tracks.first()) }
            }
            ControlEdition.SOOLOOS -> {
                val zone = selectedEndpointId ?: run { errorMessage = "Choose a Sooloos zone first."; return }
                action("Playing ${album.title}…") {
                    (sooloosClient ?: SooloosClient(sooloosHost).also { sooloosClient = it }).playAlbum(zone, album.id)
                    delay(300)
                    refreshPlaybackInternal()
                }
            }
        }
    }

    /**
     * Radio exists only in Core; other editions ignore the call without a message.
     */
    fun playRadio(station: RadioStation) {
        if (edition != ControlEdition.CORE) return
        val endpoint = selectedEndpointId ?: run { errorMessage = "Choose an output first."; return }
        action("Tuning ${station.name}…") {
            client.playRadio(station.id, endpoint)
            delay(400)
            refreshPlaybackInternal()
        }
    }

    /**
     * actionName goes to the backend unchanged; the capitalized form is only the status text, e.g.
     * "pause" shows "Pause". With no endpoint selected nothing happens.
     */
    fun transport(actionName: String) {
        val title = actionName.replaceFirstChar { it.uppercase() }
        when (edition) {
            ControlEdition.CORE -> {
                val endpoint = selectedEndpointId ?: return
                action(title) {
                    client.control(endpoint, actionName)
                    delay(250)
                    refreshPlaybackInternal()
                }
            }
            // Transport.kt's local transport re-reads the status after the command, so the UI
            // shows the player's real state.
            ControlEdition.STANDALONE -> action(title) { localTransport(actionName) }
            ControlEdition.SOOLOOS -> {
                val zone = selectedEndpointId ?: return
                action(title) {
                    (sooloosClient ?: SooloosClient(sooloosHost).also { sooloosClient = it }).transport(zone, actionName)
                    delay(200)
                    refreshPlaybackInternal()
                }
            }
        }
    }

    fun setVolume(value: Int) {
        // Example: 130 becomes 100 and -5 becomes 0 before any edition sees it.
        val percent = value.coerceIn(0, 100)
        when (edition) {
            ControlEdition.CORE -> {
                val endpoint = selectedEndpointId ?: return
                action("Volume $percent%") {
                    client.setVolume(endpoint, percent)
                    delay(150)
                    refreshPlaybackInternal()
                }
            }
            ControlEdition.STANDALONE -> {
                // Standalone applies the level directly, without a coroutine, and rebuilds status
                // from the player.
                localVolume = percent; applyLocalVolume(); playback = localPlaybackStatus()
            }
            ControlEdition.SOOLOOS -> {
                val zone = selectedEndpointId ?: return
                action("Volume $percent%") {
                    (sooloosClient ?: SooloosClient(sooloosHost).also { sooloosClient = it }).setVolume(zone, percent)
                    refreshPlaybackInternal()
                }
            }
        }
    }

    /**
     * Standalone converts seconds to milliseconds after clamping negatives, e.g. 12.5 s becomes
     * 12500 ms; errors from the player are swallowed.
     */
    fun seek(positionSeconds: Double) {
        when (edition) {
            ControlEdition.CORE -> {
                val endpoint = selectedEndpointId ?: return
                action("Seeking…") {
                    client.seek(endpoint, positionSeconds)
                    delay(150)
                    refreshPlaybackInternal()
                }
            }
            ControlEdition.STANDALONE -> {
                runCatching { localPlayer.seekTo((positionSeconds.coerceAtLeast(0.0) * 1000.0).toInt()) }
                playback = localPlaybackStatus()
            }
            ControlEdition.SOOLOOS -> errorMessage = "Direct Sooloos seek is not exposed in this Beta."
        }
    }

    fun toggleMute() {
        // Derived from the last known status; with no status yet, the first toggle mutes.
        val next = !(playback?.muted ?: false)
        when (edition) {
            ControlEdition.CORE -> {
                val endpoint = selectedEndpointId ?: return
                action(if (next) "Muted" else "Unmuted") {
                    client.setMute(endpoint, next); delay(150); refreshPlaybackInternal()
                }
            }
            // Only the flag changes, so localVolume survives a mute and unmute.
            ControlEdition.STANDALONE -> { localMuted = next; applyLocalVolume(); playback = localPlaybackStatus() }
            ControlEdition.SOOLOOS -> {
                val zone = selectedEndpointId ?: return
                action(if (next) "Muted" else "Unmuted") {
                    (sooloosClient ?: SooloosClient(sooloosHost).also { sooloosClient = it }).setMute(zone, next)
                    refreshPlaybackInternal()
                }
            }
        }
    }

    /**
     * reset, setDataSource and prepare run on the IO dispatcher because prepare is synchronous;
     * start runs back on the caller's dispatcher. track.path must parse as a content or file Uri.
     * Failures propagate to `action`, which reports them. The status is built directly with
     * position 0, not read back from the player.
     */
    internal suspend fun playLocalTrackInternal(track: CoreTrack) {
        withContext(Dispatchers.IO) {
            localPlayer.reset()
            localPlayer.setDataSource(app, Uri.parse(track.path))
            localPlayer.prepare()
        }
        applyLocalVolume()
        localPlayer.start()
        playback = PlaybackStatus(
            state = "playing",
            playing = true,
            transport = "local",
            title = track.title,
            artist = track.artist,
            album = track.album,
            positionSeconds = 0.0,
            durationSeconds = runCatching { localPlayer.duration / 1000.0 }.getOrNull(),
            controls = setOf("previous", "pause", "stop", "next", "seek", "volume", "mute"),
            volume = localVolume,
            muted = localMuted,
            standby = false,
        )
    }

    /**
     * Any exception from duration counts as not prepared, giving "idle" with null position and
     * duration. Prepared and playing gives "playing", otherwise "paused". Example: position 45000
     * ms of 180000 ms reports 45.0 of 180.0 seconds.
     */
    private fun localPlaybackStatus(): PlaybackStatus {
        val current = localQueue.getOrNull(localQueueIndex)
        val prepared = runCatching { localPlayer.duration >= 0 }.getOrDefault(false)
        val active = prepared && runCatching { localPlayer.isPlaying }.getOrDefault(false)
        return PlaybackStatus(
            state = if (!prepared) "idle" else if (active) "playing" else "paused",
            playing = active,
            transport = "local",
            title = current?.title,
            artist = current?.artist,
            album = current?.album,
            positionSeconds = if (prepared) runCatching { localPlayer.currentPosition / 1000.0 }.getOrNull() else null,
            durationSeconds = if (prepared) runCatching { localPlayer.duration / 1000.0 }.getOrNull() else null,
            controls = setOf("previous", "resume", "pause", "stop", "next", "seek", "volume", "mute"),
            volume = localVolume,
            muted = localMuted,
            standby = false,
        )
    }

    /**
     * Scales percent to the player's 0–1 range on both channels, e.g. 75 becomes 0.75f; muted
     * forces 0f.
     */
    private fun applyLocalVolume() {
        val value = if (localMuted) 0f else localVolume.coerceIn(0, 100) / 100f
        runCatching { localPlayer.setVolume(value, value) }
    }

    /**
     * A state containing "play" in any case, such as "Playing", counts as playing. Blank title or
     * subtitle become null. No position or duration is known, and "seek" is left out to match
     * seek's refusal.
     */
    private fun sooloosPlayback(zone: SooloosZone) = PlaybackStatus(
        state = zone.state,
        playing = zone.state.contains("play", ignoreCase = true),
        transport = "sooloos",
        title = zone.title.takeIf { it.isNotBlank() },
        artist = zone.subtitle.takeIf { it.isNotBlank() },
        album = null,
        positionSeconds = null,
        durationSeconds = null,
        controls = setOf("previous", "resume", "pause", "stop", "next", "volume", "mute"),
        volume = zone.volume,
        muted = zone.muted,
        standby = zone.standby,
    )

    /**
     * Every zone is listed as online, with the configured host as its address.
     */
    private fun sooloosEndpoint(zone: SooloosZone) = CoreEndpoint(
        id = zone.id,
        name = zone.name,
        kind = "Sooloos",
        address = sooloosHost,
        online = true,
        capabilities = CoreEndpointCapabilities(setOf("previous", "resume", "pause", "stop", "next", "volume", "mute")),
    )

    /**
     * Its id "local" matches the selectedEndpointId that activateEdition and
     * loadStandaloneInternal set.
     */
    private fun localEndpoint() = CoreEndpoint(
        id = "local",
        name = "This device",
        kind = "Standalone",
        address = null,
        online = true,
        capabilities = CoreEndpointCapabilities(setOf("previous", "resume", "pause", "stop", "next", "seek", "volume", "mute")),
    )

    /**
     * Runs a command in the background. Any failure becomes errorMessage instead of propagating.
     * The status line is rebuilt afterwards from current counts, whether or not the command
     * failed. The edition is read after the block, so a switch during the command shows the new
     * edition's status.
     */
    private fun action(message: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            errorMessage = null
            statusMessage = message
            try {
                block()
            } catch (t: Throwable) {
                errorMessage = t.message ?: "${edition.label} command failed."
            }
            statusMessage = when (edition) {
                ControlEdition.CORE -> if (connected) "Core Edition · ${albums.size} albums · ${endpoints.size} outputs" else "Core Edition · sign in required"
                ControlEdition.STANDALONE -> "Standalone Edition · ${albums.size} local albums"
                ControlEdition.SOOLOOS -> "Sooloos Edition · ${albums.size} albums · ${endpoints.size} zones"
            }
        }
    }

    /**
     * Runs only in Core and not while a search is active. Results are deduplicated by URL. A
     * result is chosen automatically when no address is set yet, or when it matches the current
     * URL and no route host is stored; && binds tighter than ||.
     */
    fun discoverCores() {
        if (edition != ControlEdition.CORE || discovering) return
        discovering = true
        discoveredCores = emptyList()
        errorMessage = null
        statusMessage = "Looking for Core…"
        discovery.discover(
            onResult = { core ->
                if (discoveredCores.none { it.url == core.url }) discoveredCores = discoveredCores + core
                if (coreUrl.isBlank() || coreUrl == core.url && store.coreRouteHost.isBlank()) chooseDiscoveredCore(core)
            },
            onFinished = { error ->
                discovering = false
                if (error != null && discoveredCores.isEmpty()) errorMessage = error.message ?: "Core discovery failed."
                statusMessage = when {
                    // Example: one result shows "Found 1 Core", two show "Found 2 Cores".
                    discoveredCores.isNotEmpty() -> "Found ${discoveredCores.size} Core${if (discoveredCores.size == 1) "" else "s"}"
                    connected -> "Core Edition · ${albums.size} albums"
                    else -> "No Core found automatically"
                }
            },
        )
    }

    /**
     * Saves the URL and route host (blank when absent) and rebuilds the client with whatever token
     * is stored; it does not connect.
     */
    fun chooseDiscoveredCore(core: DiscoveredCore) {
        coreUrl = core.url
        store.coreUrl = core.url
        store.coreRouteHost = core.routeHost.orEmpty()
        val host = try { URI(core.url).host } catch (_: Throwable) { null }
        // A pin is stored only when both the host and the fingerprint are known, and never
        // replaces one already trusted for that host (Forget Core clears it).
        if (host != null && !core.tlsSha256.isNullOrBlank() && store.tlsPin(host).isNullOrBlank()) store.saveTlsPin(host, core.tlsSha256)
        client = coreClient(core.url, store.loadToken())
        statusMessage = "Selected ${core.name}"
    }

    /**
     * Clears the current host's pin, the token, the URL and route host, and resets the username to
     * "admin". The client is rebuilt with an empty URL.
     */
    fun forgetCore() {
        val currentHost = try { URI(coreUrl).host } catch (_: Throwable) { null }
        if (currentHost != null) store.clearTlsPin(currentHost)
        store.clearToken()
        store.coreUrl = ""
        store.coreRouteHost = ""
        store.username = "admin"
        client = coreClient("")
        coreUrl = ""
        username = "admin"
        coreVersion = ""
        // Only the Core edition drops its runtime state; other editions keep theirs.
        if (edition == ControlEdition.CORE) {
            connected = false
            clearRuntimeState()
            statusMessage = "Core Edition · Core forgotten"
        }
        errorMessage = null
    }

    fun dismissError() { errorMessage = null }

    /**
     * Keeps the URL, username and TLS pin, so signing back in needs only the password.
     */
    fun signOut() {
        store.clearToken()
        client.token = null
        if (edition == ControlEdition.CORE) {
            connected = false
            clearRuntimeState()
            statusMessage = "Core Edition · signed out"
        }
        errorMessage = null
    }

    override fun onCleared() {
        // Release errors are swallowed so super.onCleared still runs.
        runCatching { localPlayer.release() }
        super.onCleared()
    }
}
