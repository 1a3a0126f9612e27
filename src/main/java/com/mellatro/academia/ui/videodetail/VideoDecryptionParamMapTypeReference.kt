/*
 * Keeps VideoDecryptionParamMap as a runtime-readable generic type argument for Kodein lookups.
 */
package com.mellatro.academia.ui.videodetail

import com.mellatro.academia.util.video.VideoDecryptionParamMap

import org.kodein.di.TypeReference

class VideoDecryptionParamMapTypeReference : TypeReference<VideoDecryptionParamMap>()
