/*
 * Mutable holder for a user number, mail address and password; every field has a default, so it
 * can be built empty and filled later.
 */
package com.mellatro.academia.io.http.dto

data class NPUserRegisterDto(
        var user: Int = 0,
        var mailAddress: String? = null,
        var password: String? = null
)
