/*
 * Type token that UserManagerFactory uses to fetch the JsonParser from Kodein.
 */
package com.mellatro.academia.module

import com.mellatro.academia.util.json.JsonParser
import org.kodein.di.TypeReference

internal class UserInstanceJsonParser : TypeReference<JsonParser>()
