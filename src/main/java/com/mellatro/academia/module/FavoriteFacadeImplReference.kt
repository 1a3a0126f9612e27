/*
 * Kodein type token that keeps the concrete FavoriteFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.FavoriteFacadeImpl

import org.kodein.di.TypeReference

class FavoriteFacadeImplReference : TypeReference<FavoriteFacadeImpl>()
