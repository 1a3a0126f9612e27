/*
 * Kodein type token that keeps the concrete NPTokenFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.NPTokenFacadeImpl

import org.kodein.di.TypeReference

class NPTokenFacadeImplReference : TypeReference<NPTokenFacadeImpl>()
