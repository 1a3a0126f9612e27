/*
 * Kodein type token that keeps the ImageFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.ImageFacade

import org.kodein.di.TypeReference

class ImageFacadeBindingReference : TypeReference<ImageFacade>()
