/*
 * Kodein type token that keeps the concrete SocialAccountFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.SocialAccountFacadeImpl

import org.kodein.di.TypeReference

class SocialAccountFacadeImplReference : TypeReference<SocialAccountFacadeImpl>()
