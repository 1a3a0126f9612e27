/*
 * Holds paging request values: page number, optional cursor and page size.
 */
package com.mellatro.academia.params

data class PageRequestParam(
        val page: Int = 0,
        val from: String? = null,
        val limit: Int = Constants.PAGE_REQUEST_LIMIT
)
