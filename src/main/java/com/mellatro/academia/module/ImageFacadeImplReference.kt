/*
 * Kodein type token that keeps the concrete ImageFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.ImageFacadeImpl

import org.kodein.di.TypeReference

class ImageFacadeImplReference : TypeReference<ImageFacadeImpl>()
