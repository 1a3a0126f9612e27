/*
 * Kodein type token that keeps the NPPickFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.NPPickFacade

import org.kodein.di.TypeReference

class NPPickFacadeBindingReference : TypeReference<NPPickFacade>()
