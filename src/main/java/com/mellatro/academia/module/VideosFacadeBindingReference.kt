/*
 * Kodein type token that keeps the VideosFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.VideosFacade

import org.kodein.di.TypeReference

class VideosFacadeBindingReference : TypeReference<VideosFacade>()
