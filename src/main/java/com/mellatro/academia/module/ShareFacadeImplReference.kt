/*
 * Kodein type token that keeps the concrete ShareFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.ShareFacadeImpl

import org.kodein.di.TypeReference

class ShareFacadeImplReference : TypeReference<ShareFacadeImpl>()
