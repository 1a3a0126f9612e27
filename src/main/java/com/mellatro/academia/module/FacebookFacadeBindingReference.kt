/*
 * Kodein type token that keeps the FacebookFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.FacebookFacade

import org.kodein.di.TypeReference

class FacebookFacadeBindingReference : TypeReference<FacebookFacade>()
