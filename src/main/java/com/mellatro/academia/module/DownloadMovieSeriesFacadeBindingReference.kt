/*
 * Kodein type token that keeps the DownloadMovieSeriesFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.DownloadMovieSeriesFacade

import org.kodein.di.TypeReference

class DownloadMovieSeriesFacadeBindingReference : TypeReference<DownloadMovieSeriesFacade>()
