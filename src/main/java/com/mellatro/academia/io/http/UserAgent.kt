package com.mellatro.academia.io.http

/**
 * 通信で名乗る User-Agent とアプリのハッシュ
 */
interface UserAgent {
    val academia: String
    val appHash: String
}
