/*
 * Declares one call that fetches the home SummaryDto as a Single.
 */
package com.mellatro.academia.io.http.comm

import com.mellatro.academia.io.http.dto.SummaryDto

import io.reactivex.Single

interface HomeComm {
    fun summary(): Single<SummaryDto>
}
