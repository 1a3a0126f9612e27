/*
 * Kodein type token that keeps the concrete ExternalAppFacadeIImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.ExternalAppFacadeIImpl

import org.kodein.di.TypeReference

class ExternalAppFacadeIImplReference : TypeReference<ExternalAppFacadeIImpl>()
