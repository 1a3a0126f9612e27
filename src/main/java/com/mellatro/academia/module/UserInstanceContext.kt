/*
 * Type token that UserManagerFactory uses to fetch the Android Context from Kodein.
 */
package com.mellatro.academia.module

import android.content.Context
import org.kodein.di.TypeReference

internal class UserInstanceContext : TypeReference<Context>()
