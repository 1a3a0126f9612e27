/*
 * Kodein type token that keeps the FavoriteFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.FavoriteFacade

import org.kodein.di.TypeReference

class FavoriteFacadeBindingReference : TypeReference<FavoriteFacade>()
