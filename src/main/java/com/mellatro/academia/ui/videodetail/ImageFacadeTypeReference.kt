/*
 * Keeps ImageFacade as a runtime-readable type argument for Kodein lookups.
 */
package com.mellatro.academia.ui.videodetail

import com.mellatro.academia.usecase.ImageFacade

import org.kodein.di.TypeReference

class ImageFacadeTypeReference : TypeReference<ImageFacade>()
