/*
 * Kodein type token that keeps the ShareFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.ShareFacade

import org.kodein.di.TypeReference

class ShareFacadeBindingReference : TypeReference<ShareFacade>()
