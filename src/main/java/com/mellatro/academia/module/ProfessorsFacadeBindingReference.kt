/*
 * Kodein type token that keeps the ProfessorsFacade type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.ProfessorsFacade

import org.kodein.di.TypeReference

class ProfessorsFacadeBindingReference : TypeReference<ProfessorsFacade>()
