/*
 * Keeps KVSClient as a runtime-readable type argument for Kodein lookups.
 */
package com.mellatro.academia.ui.videodetail

import com.mellatro.academia.io.persistence.kvs.client.KVSClient

import org.kodein.di.TypeReference

class KVSClientTypeReference : TypeReference<KVSClient>()
