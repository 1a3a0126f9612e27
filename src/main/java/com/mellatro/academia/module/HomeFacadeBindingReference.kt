/*
 * Kodein type token that keeps the HomeFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.HomeFacade

import org.kodein.di.TypeReference

class HomeFacadeBindingReference : TypeReference<HomeFacade>()
