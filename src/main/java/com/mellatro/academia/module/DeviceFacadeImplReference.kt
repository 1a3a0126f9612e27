/*
 * Kodein type token that keeps the concrete DeviceFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.DeviceFacadeImpl

import org.kodein.di.TypeReference

class DeviceFacadeImplReference : TypeReference<DeviceFacadeImpl>()
