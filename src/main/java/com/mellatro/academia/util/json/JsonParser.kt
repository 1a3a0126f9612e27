/*
 * Exposes a shared Moshi instance for serializing and parsing JSON.
 */
package com.mellatro.academia.util.json

import com.squareup.moshi.Moshi

interface JsonParser {
    val client: Moshi
}
