/*
 * Holds the details of a failed HTTP call and turns them into text for display. errorMessage tries
 * the server message first, then the code, then a fixed unauthorized text when the status equals
 * HttpStatus.UNAUTHORIZED.code, and finally a common network error. Every field is a val, so each
 * lazy value is worked out once and stays valid.
 */
package com.mellatro.academia.model

import com.mellatro.academia.io.http.HttpStatus
import com.mellatro.academia.params.Constants

data class HttpErrorResponse(
    val method: String? = null,
    val url: String? = null,
    val status: Int? = null,
    val isCancelled: Boolean = false,
    val isNetworkError: Boolean = false,
    // Not part of an error body: Moshi cannot read a Throwable, and would refuse the whole class.
    @Transient val throwable: Throwable? = null,
    private val code: String? = null,
    private val message: String? = null
) {
    val errorMessage: String by lazy {
        when {
            // An empty string counts as missing, just like null, so an empty message falls through
            // to the code.
            message?.isEmpty() == false -> {
                message
            }
            code?.isEmpty() == false -> {
                code
            }
            status == HttpStatus.UNAUTHORIZED.code -> {
                Constants.UNAUTHORIZED_ERROR
            }
            else -> {
                Constants.COMMON_NETWORK_ERROR
            }
        }
    }

    fun isUnauthorized(): Boolean = status != null && status == HttpStatus.UNAUTHORIZED.code

    val showGenericError: Boolean by lazy {
        // isEmpty() != false is true for both null and empty. So this holds only when there is no
        // usable message and HttpStatus.of maps the status to INTERNAL_SERVER_ERROR.
        message?.isEmpty() != false && HttpStatus.of(status) == HttpStatus.INTERNAL_SERVER_ERROR
    }
}
