/*
 * Keeps ShareFacade as a runtime-readable type argument for Kodein lookups.
 */
package com.mellatro.academia.ui.videodetail

import com.mellatro.academia.usecase.ShareFacade

import org.kodein.di.TypeReference

class ShareFacadeTypeReference : TypeReference<ShareFacade>()
