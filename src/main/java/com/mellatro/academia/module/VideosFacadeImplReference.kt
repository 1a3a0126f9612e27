/*
 * Kodein type token that keeps the concrete VideosFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.VideosFacadeImpl

import org.kodein.di.TypeReference

class VideosFacadeImplReference : TypeReference<VideosFacadeImpl>()
