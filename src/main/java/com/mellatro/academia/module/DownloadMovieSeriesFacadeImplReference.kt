/*
 * Kodein type token that keeps the concrete DownloadMovieSeriesFacadeImpl type available at run
 * time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.DownloadMovieSeriesFacadeImpl

import org.kodein.di.TypeReference

class DownloadMovieSeriesFacadeImplReference : TypeReference<DownloadMovieSeriesFacadeImpl>()
