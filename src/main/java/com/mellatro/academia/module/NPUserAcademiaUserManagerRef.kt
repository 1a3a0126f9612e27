package com.mellatro.academia.module

import com.mellatro.academia.util.user.AcademiaUserManager
import org.kodein.di.TypeReference

/**
 * Keeps AcademiaUserManager's type argument at runtime for NPUserFacadeFactory's lookup.
 */
class NPUserAcademiaUserManagerRef : TypeReference<AcademiaUserManager>()
