/*
 * Kodein type token that keeps the NPUserFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.NPUserFacade

import org.kodein.di.TypeReference

class NPUserFacadeBindingReference : TypeReference<NPUserFacade>()
