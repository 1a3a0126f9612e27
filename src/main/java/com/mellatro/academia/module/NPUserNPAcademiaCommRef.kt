/*
 * Keeps NPAcademiaComm at runtime as NPUserFacadeFactory's lookup type.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.http.comm.NPAcademiaComm
import org.kodein.di.TypeReference

class NPUserNPAcademiaCommRef : TypeReference<NPAcademiaComm>()
