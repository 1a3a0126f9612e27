/*
 * Declares one registration call that sends an AcademiaRegisterRequestDto and only signals
 * completion.
 */
package com.mellatro.academia.io.http.comm

import com.mellatro.academia.io.http.dto.AcademiaRegisterRequestDto

import io.reactivex.Completable

interface NPAcademiaComm {
    fun register(request: AcademiaRegisterRequestDto): Completable
}
