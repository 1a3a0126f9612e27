/*
 * Holds the message text of an error reply.
 */
package com.mellatro.academia.model

data class ErrorResponse(val errorMessage: String)
