/*
 * Gives Kodein a reified type token for AcademiaUserManager, the key UserBindings binds.
 */
package com.mellatro.academia.module

import com.mellatro.academia.util.user.AcademiaUserManager
import org.kodein.di.TypeReference

internal class AcademiaUserManagerBindingReference : TypeReference<AcademiaUserManager>()
