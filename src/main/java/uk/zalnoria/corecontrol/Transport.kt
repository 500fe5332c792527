/*
 * Maps a transport action name onto the local player and the queue index, and then refreshes
 * playback state; an unknown name does only the refresh.
 */
package uk.zalnoria.corecontrol

internal suspend fun CoreViewModel.localTransport(actionName: String) {
    when (actionName) {
        "play" -> runCatching {
            localPlayer.start()
        }
        "pause" -> if (runCatching { localPlayer.isPlaying }.getOrDefault(false)) {
            localPlayer.pause()
        }
        "resume" -> runCatching {
            localPlayer.start()
        }
        "stop" -> {
            if (runCatching { localPlayer.isPlaying }.getOrDefault(false)) {
                localPlayer.pause()
            }
            runCatching {
                localPlayer.seekTo(0)
            }
        }
        "previous" -> when {
            localQueueIndex > 0 -> {
                localQueueIndex -= 1
                playCurrentLocalTrack()
            }
            // Restart the current track when it has played for more than three seconds
            runCatching { localPlayer.currentPosition }.getOrDefault(0) > 3_000 -> {
                localPlayer.seekTo(0)
            }
        }
        "next" -> if (localQueueIndex + 1 < localQueue.size) {
            localQueueIndex += 1
            playCurrentLocalTrack()
        }
    }
    // Runs after every branch, including unmatched names.
    refreshPlaybackInternal()
}
