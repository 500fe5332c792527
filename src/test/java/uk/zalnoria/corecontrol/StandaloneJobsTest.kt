/*
 * Tests the Standalone edition without a device. FakeMediaStore is registered as the media
 * authority, so LocalMediaLibrary reads its fixed rows, and Robolectric's ShadowMediaPlayer plays
 * every track as five seconds long. Each UI test starts through startAlbum, which grants audio
 * permission, waits for the library and starts the album. The tests then check queue order, stop
 * and resume, previous and next at the queue's ends, and how rows are grouped and placeholders
 * filled.
 */
package uk.zalnoria.corecontrol

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore.Audio.Media
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import uk.zalnoria.corecontrol.data.LocalMediaLibrary

/** MediaStore as this device would answer it: the rows of [FakeMediaStore.rows], in that order. */
class FakeMediaStore : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every argument is ignored: each query returns all of rows under these seven columns in this
     * order, so any sorting or grouping the app shows comes from the library itself.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf(Media._ID, Media.ALBUM_ID, Media.ALBUM, Media.ARTIST, Media.TITLE, Media.TRACK, Media.MIME_TYPE)).apply { rows.forEach { addRow(it) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * The rows list Hall, Attic, Cellar with TRACK values 1003, 1001, 1002. The tests expect
         * Attic, Cellar, Hall numbered 1 to 3, so the library orders by TRACK and shows only its
         * last digits.
         */
        val album = listOf(
            arrayOf<Any?>(11L, 1L, "Quiet Rooms", "Ada North", "Hall", 1003, "audio/flac"),
            arrayOf<Any?>(12L, 1L, "Quiet Rooms", "Ada North", "Attic", 1001, "audio/flac"),
            arrayOf<Any?>(13L, 1L, "Quiet Rooms", "Ada North", "Cellar", 1002, "audio/mpeg"),
        )
        /**
         * A static var shared by every test: device resets it before each one, and
         * libraryGroupsAlbumsAndFillsPlaceholders replaces it.
         */
        var rows = album
    }
}

/** The Standalone library, play and controls: MediaStore and MediaPlayer are Robolectric's. */
@RunWith(RobolectricTestRunner::class)
class StandaloneJobsTest {
    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private val model get() = ViewModelProvider(app.activity)[CoreViewModel::class.java]

    @Before
    fun device() {
        FakeMediaStore.rows = FakeMediaStore.album
        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        // Every prepared source reports a 5,000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5_000, 0) }
    }

    private fun startAlbum() {
        // As on a device: a call in the wrong state puts the player in its error state.
        shadowOf(model.localPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        app.onNodeWithText("Standalone").performClick()
        // The prompt is checked before the grant, so the test starts on the no-permission screen;
        // the click after the grant leads to the library load.
        app.onNodeWithText("Allow music access").assertExists()
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        app.onNodeWithText("Allow music access").performClick()
        app.await { app.shows("Standalone Edition · 1 local albums") }
        app.onNodeWithContentDescription("Play album").performClick()
        app.await { model.playback?.title == "Attic" }
    }

    @Test
    fun readsTheLibraryAndPlaysOnThroughTheQueue() {
        startAlbum()
        app.onNodeWithText("Quiet Rooms").assertExists()
        // With five-second tracks, the looper time that await runs lets Attic finish, and the
        // player moves on to Cellar by itself.
        app.await { model.playback?.title == "Cellar" }
        // Another edition's controls can't reach the local player, so it stops playing.
        app.onNodeWithText("Choose edition").performClick()
        app.onNodeWithText("Core").performClick()
        assertFalse(model.localPlayer.isPlaying)
    }

    @Test
    fun stopRewindsSoResumePlaysFromTheStart() {
        startAlbum()
        app.onNodeWithContentDescription("Stop").performClick()
        app.await { model.playback?.state == "paused" }
        app.onNodeWithContentDescription("Resume").performClick()
        app.await { model.playback?.playing == true }
        assertEquals("Attic", model.playback?.title)
        assertEquals(0.0, model.playback?.positionSeconds ?: -1.0, 0.2)
    }

    @Test
    fun previousRestartsAfterThreeSecondsAndNextMovesOn() {
        startAlbum()
        // This moves 3.5 s into Attic, past the three-second mark, so Previous restarts the
        // current track. The position is then re-read through refreshPlayback and must be under
        // one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_500))
        app.onNodeWithContentDescription("Previous").performClick()
        app.await { model.statusMessage.startsWith("Standalone Edition") }
        model.refreshPlayback()
        app.await { model.playback?.title == "Attic" && (model.playback?.positionSeconds ?: 9.0) < 1.0 }
        app.onNodeWithContentDescription("Next").performClick()
        app.await { model.playback?.title == "Cellar" }
        app.onNodeWithContentDescription("Previous").performClick()
        app.await { model.playback?.title == "Attic" }
    }

    @Test
    fun theQueueStaysWithinItsEnds() {
        startAlbum()
        // Previous on the first track near its start stays on Attic at position zero instead of
        // leaving the queue.
        app.onNodeWithContentDescription("Previous").performClick()
        app.await { model.statusMessage.startsWith("Standalone Edition") }
        assertEquals("Attic" to true, model.playback?.let { it.title to (it.positionSeconds!! < 1.0) })
        // From Attic, three presses give Cellar, then Hall, then a press at the last track that
        // leaves Hall current.
        repeat(3) {
            app.onNodeWithContentDescription("Next").performClick()
            app.await { model.statusMessage.startsWith("Standalone Edition") }
        }
        assertEquals("Hall", model.playback?.title)
    }

    @Test
    fun libraryGroupsAlbumsAndFillsPlaceholders() {
        // Album 2 has "<unknown>" and blank values, track 0 and no MIME type. The expectations
        // show these becoming Unknown album, Unknown artist and Untitled, numbered 1 and 2 by row
        // order, while the track artist Bo Vale is kept.
        FakeMediaStore.rows = FakeMediaStore.album + listOf(
            arrayOf<Any?>(21L, 2L, "<unknown>", "<unknown>", " ", 0, null),
            arrayOf<Any?>(22L, 2L, "<unknown>", "Bo Vale", "Duet", 0, null),
        )
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val albums = LocalMediaLibrary(app.activity).loadAlbums()
        assertEquals(listOf("Ada North/Quiet Rooms", "Unknown artist/Unknown album"), albums.map { "${it.artist}/${it.title}" })
        assertEquals(listOf("1" to "Attic", "2" to "Cellar", "3" to "Hall"), albums[0].tracks.map { it.trackNumber to it.title })
        assertEquals("FLAC", albums[0].tracks[0].codec)
        assertEquals(listOf("1/Untitled/Unknown artist", "2/Duet/Bo Vale"), albums[1].tracks.map { "${it.trackNumber}/${it.title}/${it.artist}" })
    }
}
