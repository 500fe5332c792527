/*
 * Reads music tracks from the Android MediaStore and turns them into CoreAlbum objects for the
 * data layer. hasPermission picks the read permission for the running Android version, and
 * loadAlbums checks it first, returning nothing when it is missing. loadAlbums queries the shared
 * audio collection once and copies each cursor row into a local Row. It then groups the rows by
 * MediaStore album id and builds one album with a single edition per group. Track ids come from
 * folding each 64-bit MediaStore id into an Int, and track paths are content URIs for that id.
 */
package uk.zalnoria.corecontrol.data

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat

class LocalMediaLibrary(private val context: Context) {

    /**
     * Android 13 (TIRAMISU) and later use the narrower READ_MEDIA_AUDIO permission, while older
     * versions need READ_EXTERNAL_STORAGE.
     */
    fun hasPermission(): Boolean {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Album artist and title come from the first row in each group, and the query's
     * artist-then-album order decides which row that is, so an album whose tracks name several
     * artists takes the one that sorts first. The result is sorted again by lowercase artist then
     * title, because groupBy only keeps the order in which album ids first appear.
     */
    fun loadAlbums(): List<CoreAlbum> {
        data class Row(val id: Long, val albumId: Long, val album: String, val artist: String, val title: String, val track: Int, val mime: String?)

        if (!hasPermission()) return emptyList()
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.MIME_TYPE,
        )
        // Only rows flagged IS_MUSIC are read, use closes the cursor, and a null cursor from the
        // resolver gives an empty row list through orEmpty.
        val rows = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            "${MediaStore.Audio.Media.IS_MUSIC} != 0",
            null,
            "${MediaStore.Audio.Media.ARTIST} COLLATE NOCASE, ${MediaStore.Audio.Media.ALBUM} COLLATE NOCASE, ${MediaStore.Audio.Media.TRACK}",
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val albumIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            val albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
            val artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val trackColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK)
            val mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)
            /**
             * Missing or MediaStore.UNKNOWN_STRING album and artist values, and null or blank
             * titles, become fixed placeholder text, so every Row has non-empty names.
             */
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        Row(
                            id = cursor.getLong(idColumn),
                            albumId = cursor.getLong(albumIdColumn),
                            album = cursor.getString(albumColumn).takeUnless { it == MediaStore.UNKNOWN_STRING }.orEmpty().ifBlank { "Unknown album" },
                            artist = cursor.getString(artistColumn).takeUnless { it == MediaStore.UNKNOWN_STRING }.orEmpty().ifBlank { "Unknown artist" },
                            title = cursor.getString(titleColumn).orEmpty().ifBlank { "Untitled" },
                            track = cursor.getInt(trackColumn),
                            mime = cursor.getString(mimeColumn),
                        )
                    )
                }
            }
        }.orEmpty()

        // One album id is one album, even when its tracks name several artists.
        return rows
            .groupBy { it.albumId }
            .map { (albumId, albumRows) ->
                CoreAlbum(
                    id = "local:$albumId",
                    artist = albumRows.first().artist,
                    title = albumRows.first().album,
                    editions = listOf(
                        CoreEdition(
                            id = "local:$albumId",
                            albumId = "local:$albumId",
                            title = albumRows.first().album,
                            mediaType = "Local",
                            sourceFormat = "Android MediaStore",
                            releaseYear = null,
                            tracks = albumRows.sortedBy { it.track }.mapIndexed { index, row ->
                                val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.id)
                                // For example, codec "audio/flac" becomes "FLAC", a TRACK value of
                                // 2005 gives track number "5", and a TRACK of 0 at list position 2
                                // gives "3". Tracks sort by the raw TRACK value, so disc 2 tracks
                                // follow disc 1.
                                CoreTrack(
                                    id = stableTrackId(row.id),
                                    path = uri.toString(),
                                    codec = row.mime?.substringAfter('/')?.uppercase(),
                                    channels = null,
                                    sampleRate = null,
                                    bitDepth = null,
                                    title = row.title,
                                    artist = row.artist,
                                    album = row.album,
                                    // The thousands carry the disc number; fall back to the position when there is no track number.
                                    trackNumber = ((row.track % 1000).takeIf { it > 0 } ?: index + 1).toString(),
                                )
                            },
                        )
                    ),
                )
            }
            .sortedWith(compareBy<CoreAlbum> { it.artist.lowercase() }.thenBy { it.title.lowercase() })
    }

    // Folds the 64-bit MediaStore id into a non-negative Int.
    private fun stableTrackId(mediaStoreId: Long): Int = ((mediaStoreId xor (mediaStoreId ushr 32)) and 0x7fffffffL).toInt()
}
