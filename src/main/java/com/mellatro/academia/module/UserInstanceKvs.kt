/*
 * Type token that UserManagerFactory uses to fetch the KVSClient from Kodein.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import org.kodein.di.TypeReference

internal class UserInstanceKvs : TypeReference<KVSClient>()
