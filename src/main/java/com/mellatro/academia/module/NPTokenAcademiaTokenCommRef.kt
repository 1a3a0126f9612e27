/*
 * Carries AcademiaTokenComm as a runtime type key for NPTokenFacadeFactory.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.http.comm.AcademiaTokenComm
import org.kodein.di.TypeReference

class NPTokenAcademiaTokenCommRef : TypeReference<AcademiaTokenComm>()
