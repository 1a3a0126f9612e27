/*
 * Keeps NPUsersComm available at runtime for NPUserFacadeFactory's container lookup.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.http.comm.NPUsersComm
import org.kodein.di.TypeReference

class NPUserNPUsersCommRef : TypeReference<NPUsersComm>()
