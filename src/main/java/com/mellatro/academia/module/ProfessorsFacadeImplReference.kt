/*
 * Kodein type token that keeps the concrete ProfessorsFacadeImpl type available at run time.
 */
package com.mellatro.academia.module

import com.mellatro.academia.usecase.impl.ProfessorsFacadeImpl

import org.kodein.di.TypeReference

class ProfessorsFacadeImplReference : TypeReference<ProfessorsFacadeImpl>()
