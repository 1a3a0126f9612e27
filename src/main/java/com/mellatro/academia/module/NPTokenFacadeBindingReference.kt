/*
 * Kodein type token that keeps the NPTokenFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.NPTokenFacade

import org.kodein.di.TypeReference

class NPTokenFacadeBindingReference : TypeReference<NPTokenFacade>()
