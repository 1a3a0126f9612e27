/*
 * Pairs a collection of models with the response headers and exposes paging values that are read
 * lazily from those headers on first access. Numeric headers become page numbers, the cursor
 * header stays a string, and the link header is parsed into Link entries.
 */
package com.mellatro.academia.params

import android.os.Parcelable
import com.mellatro.academia.extension.trimNewline
import com.mellatro.academia.model.Link
import okhttp3.Headers
import java.util.Locale

/**
 * モデル一覧とページング用レスポンスヘッダ
 **/
data class Paginatable<out T : Parcelable> constructor(
    val models: Collection<T>?,
    private val headers: Headers?
) {
    // ヘッダから情報を取得
    val total: Int? by lazy { headers?.get("x-total-count")?.trim()?.toInt() }
    /**
     * A missing header gives null, but a non-numeric value makes toInt throw NumberFormatException
     * on first access.
     */
    val next: Int? by lazy { headers?.get("x-page-next")?.trim()?.toInt() }
    val nextCursor: String? by lazy { headers?.get("x-cursor-next")?.trim() }
    val prev: Int? by lazy { headers?.get("x-page-prev")?.trim()?.toInt() }
    val first: Int? by lazy { headers?.get("x-page-first")?.trim()?.toInt() }
    val last: Int? by lazy { headers?.get("x-page-last")?.trim()?.toInt() }
    val links: Sequence<Link>? by lazy {
        headers?.get("link")?.trimNewline()?.let {
            // Entries are comma-separated; each one splits at semicolons, taking the first part as
            // the URL and the last part as the relation.
            it.split(",")
                .asSequence()
                .mapNotNull { str ->
                    val data = str.trim().split(";")
                    // Example: entry "<A>; rel="next"" yields url "A" and relType "next"; links
                    // failing isValid are dropped.
                    val url = data.firstOrNull()?.replace(Regex("[<>]"), "")
                    val relType = data.lastOrNull()
                        ?.run { toLowerCase(Locale.US) }
                        ?.run { replace("\"", "") }
                        ?.run { replace("rel=", "").trim() }
                    val type = try {
                        RelType.of(relType)
                    } catch (e: IllegalArgumentException) {
                        // An unrecognized relation type drops only that entry instead of failing
                        // the whole sequence.
                        return@mapNotNull null
                    }
                    Link(url, type)
                }
                .filter { it.isValid() }
        }
    }
}
