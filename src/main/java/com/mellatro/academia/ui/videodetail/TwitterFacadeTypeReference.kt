/*
 * Keeps TwitterFacade as a runtime-readable type argument for Kodein lookups.
 */
package com.mellatro.academia.ui.videodetail

import com.mellatro.academia.usecase.TwitterFacade

import org.kodein.di.TypeReference

class TwitterFacadeTypeReference : TypeReference<TwitterFacade>()
