/*
 * Exposes an ExoPlayer Cache, a mutable string key and a destroy call.
 */
package com.mellatro.academia.util.exo

import com.google.android.exoplayer2.upstream.cache.Cache

interface DownloadCache {
  var key: String
  val acExoCache: Cache
  fun destroy()
}
