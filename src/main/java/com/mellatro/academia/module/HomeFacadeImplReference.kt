/*
 * Kodein type token that keeps the concrete HomeFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.HomeFacadeImpl

import org.kodein.di.TypeReference

class HomeFacadeImplReference : TypeReference<HomeFacadeImpl>()
