/*
 * Plays the local queue entry at localQueueIndex, which callers must keep within the queue's
 * bounds.
 */
package uk.zalnoria.corecontrol

internal suspend fun CoreViewModel.playCurrentLocalTrack() {
    playLocalTrackInternal(localQueue[localQueueIndex])
}
