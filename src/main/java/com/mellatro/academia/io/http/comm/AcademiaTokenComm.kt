/*
 * Declares one call that fetches an AcademiaTokenDto as a one-shot Single.
 */
package com.mellatro.academia.io.http.comm

import com.mellatro.academia.io.http.dto.AcademiaTokenDto

import io.reactivex.Single

interface AcademiaTokenComm {
    fun get() : Single<AcademiaTokenDto>
}
