/*
 * Holds cookies in memory only and accepts them from every host.
 */
package com.mellatro.academia.io.http.client.impl

import com.mellatro.academia.io.http.client.AcademiaCookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

/**
 *  AcademiaCookieHandlerImpl
 *  Cookie はメモリ上にのみ保持する
 */
class AcademiaCookieHandlerImpl : AcademiaCookieHandler {

    /**
     * A null store makes CookieManager use its default in-memory store.
     */
    override val manager: CookieManager = CookieManager(null, CookiePolicy.ACCEPT_ALL)
}
