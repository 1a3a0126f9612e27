/*
 * Turns any Throwable into an HttpErrorResponse, taking the status code, method and URL from a
 * Retrofit HttpException and flagging cancellation and unknown-host failures. When the error
 * response has a body, it is parsed as JSON into an HttpErrorResponse. Every path that cannot
 * produce a parsed body falls back to one built from the request details.
 */
package com.mellatro.academia.extension

import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.util.json.JsonParser

import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import retrofit2.HttpException

fun Throwable.toHttpError(parser: JsonParser): HttpErrorResponse {
    val originalError = this
    val httpException = originalError as? HttpException
    // Errors that are not HTTP errors leave bodyStr and the request fields null, so they take the
    // first branch.
    val bodyStr = httpException?.response()?.errorBody()?.string()

    val code = httpException?.code()
    val req = httpException?.response()?.raw()?.request
    val method = req?.method
    val url = req?.url?.toString()
    val cancelled = originalError is CancellationException
    val unknownHost = originalError is UnknownHostException

    return when {
        bodyStr == null
        -> HttpErrorResponse(method, url, code, cancelled, unknownHost, originalError)

        else -> {
            try {
                val errorBody: HttpErrorResponse? = parser.client.adapter(HttpErrorResponse::class.java).fromJson(bodyStr)

                // The parsed JSON fields are kept, and only the two flags and the throwable are
                // replaced.
                errorBody?.copy(
                        isCancelled = cancelled,
                        isNetworkError = unknownHost,
                        throwable = originalError
                ) ?: HttpErrorResponse(method, url, code, cancelled, unknownHost, originalError)

            } catch (e: Exception) {
                HttpErrorResponse(method, url, code, cancelled, unknownHost, originalError)
            }
        }
    }
}
