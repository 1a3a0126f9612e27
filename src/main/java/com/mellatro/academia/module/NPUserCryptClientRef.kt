package com.mellatro.academia.module

import com.mellatro.academia.util.crypt.CryptClient
import org.kodein.di.TypeReference

/**
 * Lets TT read CryptClient at runtime for NPUserFacadeFactory's lookup.
 */
class NPUserCryptClientRef : TypeReference<CryptClient>()
