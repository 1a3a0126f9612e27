/*
 * Kodein type token that keeps the concrete DownloadMovieFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.DownloadMovieFacadeImpl

import org.kodein.di.TypeReference

class DownloadMovieFacadeImplReference : TypeReference<DownloadMovieFacadeImpl>()
