/*
 * Keeps AuthenticatedUserComm at runtime for NotificationFacadeFactory's container lookup.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.http.comm.AuthenticatedUserComm
import org.kodein.di.TypeReference

class NotificationAuthenticatedUserCommRef : TypeReference<AuthenticatedUserComm>()
