/*
 * Kodein type token that keeps the concrete NPPickFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.NPPickFacadeImpl

import org.kodein.di.TypeReference

class NPPickFacadeImplReference : TypeReference<NPPickFacadeImpl>()
