/*
 * Kodein type token that keeps the concrete UserFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.UserFacadeImpl

import org.kodein.di.TypeReference

class UserFacadeImplReference : TypeReference<UserFacadeImpl>()
