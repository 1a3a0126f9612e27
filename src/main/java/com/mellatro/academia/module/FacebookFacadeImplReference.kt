/*
 * Kodein type token that keeps the concrete FacebookFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.FacebookFacadeImpl

import org.kodein.di.TypeReference

class FacebookFacadeImplReference : TypeReference<FacebookFacadeImpl>()
