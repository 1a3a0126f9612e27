package com.mellatro.academia.io.http

/**
 * アプリが判定に使う HTTP ステータス
 */
enum class HttpStatus(val code: Int) {
    UNAUTHORIZED(401),
    NOT_FOUND(404),
    CONFLICT(409),
    INTERNAL_SERVER_ERROR(500);

    companion object {
        // null or an unlisted code gives null.
        fun of(code: Int?): HttpStatus? = values().firstOrNull { it.code == code }
    }
}
