/*
 * Holds one process-wide, in-memory table of playback positions keyed by movie id.
 */
package com.mellatro.academia.util.video

import android.util.LongSparseArray

object VideoPlayTimeMap {

    private val playPositionMap = LongSparseArray<Long>()

    fun put(movieId: Long, playTime: Long) {
        playPositionMap.put(movieId, playTime)
    }

    fun get(movieId: Long): Long? {
        return playPositionMap[movieId]
    }

    fun clear() {
        playPositionMap.clear()
    }

    fun getTime(movieId: Long): Long {
        // Falls back to 0 when no position was stored for the id.
        return get(movieId) ?: 0L
    }
}
