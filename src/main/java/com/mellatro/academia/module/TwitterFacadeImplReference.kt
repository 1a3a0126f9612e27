/*
 * Kodein type token that keeps the concrete TwitterFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.TwitterFacadeImpl

import org.kodein.di.TypeReference

class TwitterFacadeImplReference : TypeReference<TwitterFacadeImpl>()
