/*
 * Kodein type token that keeps the DownloadMovieFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.DownloadMovieFacade

import org.kodein.di.TypeReference

class DownloadMovieFacadeBindingReference : TypeReference<DownloadMovieFacade>()
