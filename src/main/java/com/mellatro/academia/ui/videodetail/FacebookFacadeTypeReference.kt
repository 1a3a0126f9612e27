/*
 * Keeps FacebookFacade as a runtime-readable type argument for Kodein lookups.
 */
package com.mellatro.academia.ui.videodetail

import com.mellatro.academia.usecase.FacebookFacade

import org.kodein.di.TypeReference

class FacebookFacadeTypeReference : TypeReference<FacebookFacade>()
