package com.mellatro.academia.io.http.client

import java.net.CookieManager

/**
 * OkHttp と共有する Cookie の保管先
 */
interface AcademiaCookieHandler {
    val manager: CookieManager
}
