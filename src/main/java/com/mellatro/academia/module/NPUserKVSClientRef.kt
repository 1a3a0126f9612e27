/*
 * Carries the KVSClient type at runtime for NPUserFacadeFactory's lookup.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import org.kodein.di.TypeReference

class NPUserKVSClientRef : TypeReference<KVSClient>()
