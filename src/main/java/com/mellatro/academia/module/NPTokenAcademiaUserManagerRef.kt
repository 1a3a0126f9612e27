/*
 * Keeps AcademiaUserManager's type at runtime for NPTokenFacadeFactory's container lookup.
 */
package com.mellatro.academia.module

import com.mellatro.academia.util.user.AcademiaUserManager
import org.kodein.di.TypeReference

class NPTokenAcademiaUserManagerRef : TypeReference<AcademiaUserManager>()
