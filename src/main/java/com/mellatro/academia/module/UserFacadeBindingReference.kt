/*
 * Kodein type token that keeps the UserFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.UserFacade

import org.kodein.di.TypeReference

class UserFacadeBindingReference : TypeReference<UserFacade>()
