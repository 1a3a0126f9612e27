/*
 * Kodein type token that keeps the concrete NPUserFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.NPUserFacadeImpl

import org.kodein.di.TypeReference

class NPUserFacadeImplReference : TypeReference<NPUserFacadeImpl>()
