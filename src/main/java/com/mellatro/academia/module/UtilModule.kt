/*
 * Declares a named Kodein module that binds the video decryption parameter map to one instance,
 * built on first request and then shared.
 */
package com.mellatro.academia.module

import com.mellatro.academia.util.video.VideoDecryptionParamMap
import com.mellatro.academia.util.video.impl.VideoDecryptionParamMapImpl
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton

object UtilModule {
    fun provide() = Kodein.Module("UtilModule") {
        bind<VideoDecryptionParamMap>() with singleton { VideoDecryptionParamMapImpl() }
    }
}
