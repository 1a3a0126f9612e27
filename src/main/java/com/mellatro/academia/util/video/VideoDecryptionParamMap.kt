/*
 * Stores a movie id per VideoUrl and looks ids up by URL string.
 */
package com.mellatro.academia.util.video

import com.mellatro.academia.model.VideoUrl

interface VideoDecryptionParamMap {
    fun put(resource: VideoUrl, movieId: Long)
    operator fun get(url: String): Long?
}
