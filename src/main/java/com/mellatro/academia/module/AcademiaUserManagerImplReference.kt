/*
 * Type token for AcademiaUserManagerImpl, the concrete type that UserBindings' singleton declares
 * it produces.
 */
package com.mellatro.academia.module

import com.mellatro.academia.util.user.impl.AcademiaUserManagerImpl
import org.kodein.di.TypeReference

internal class AcademiaUserManagerImplReference : TypeReference<AcademiaUserManagerImpl>()
