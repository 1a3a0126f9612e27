/*
 * Kodein type token that keeps the ExternalAppFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.ExternalAppFacade

import org.kodein.di.TypeReference

class ExternalAppFacadeBindingReference : TypeReference<ExternalAppFacade>()
