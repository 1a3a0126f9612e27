/*
 * Keeps AcademiaUserManager as a runtime-readable type argument for Kodein lookups.
 */
package com.mellatro.academia.ui.videodetail

import com.mellatro.academia.util.user.AcademiaUserManager

import org.kodein.di.TypeReference

class AcademiaUserManagerTypeReference : TypeReference<AcademiaUserManager>()
