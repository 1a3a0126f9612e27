/*
 * Kodein type token that keeps the DeviceFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.DeviceFacade

import org.kodein.di.TypeReference

class DeviceFacadeBindingReference : TypeReference<DeviceFacade>()
