/*
 * Maps URL directories to movie ids: put keys by the resource's default URL and get by a requested
 * URL, both cut at the last slash, so files in the same directory share an id.
 */
package com.mellatro.academia.util.video.impl

import com.mellatro.academia.model.VideoUrl
import com.mellatro.academia.util.video.VideoDecryptionParamMap

class VideoDecryptionParamMapImpl : VideoDecryptionParamMap {
    private val videoDecryptionParamMap: HashMap<String, Long> = HashMap()

    override fun put(resource: VideoUrl, movieId: Long) {
        // A null default URL is stored under the empty key.
        videoDecryptionParamMap[getKeyStringFromUrlString(resource.default.orEmpty())] = movieId
    }

    override fun get(url: String): Long? {
        return videoDecryptionParamMap[getKeyStringFromUrlString(url)]
    }

    // The key is the URL up to (not including) its last path separator.
    private fun getKeyStringFromUrlString(url: String?): String {
        if (url.isNullOrBlank()) return ""
        val index = url.lastIndexOf("/")
        return url.substring(0, index)
    }
}
