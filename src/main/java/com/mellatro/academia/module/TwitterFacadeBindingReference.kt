/*
 * Kodein type token that keeps the TwitterFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.TwitterFacade

import org.kodein.di.TypeReference

class TwitterFacadeBindingReference : TypeReference<TwitterFacade>()
