/*
 * Kodein type token that keeps the SocialAccountFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.SocialAccountFacade

import org.kodein.di.TypeReference

class SocialAccountFacadeBindingReference : TypeReference<SocialAccountFacade>()
