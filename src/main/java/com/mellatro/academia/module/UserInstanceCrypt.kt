/*
 * Type token that UserManagerFactory uses to fetch the CryptClient from Kodein.
 */
package com.mellatro.academia.module

import com.mellatro.academia.util.crypt.CryptClient
import org.kodein.di.TypeReference

internal class UserInstanceCrypt : TypeReference<CryptClient>()
