/*
 * One row of a notice list: its kind plus an optional notification, title or error text.
 */
package com.mellatro.academia.ui.notice.data

import com.mellatro.academia.model.Notification

data class NoticeRow(
    val type: RowType,
    val notification: Notification? = null,
    val title: String? = null,
    val genericErrorMessage: String = "",
) {
    enum class RowType {
        TITLE,
        INFORMATION,
        LOADING,
        GENERIC_ERROR;

        companion object {
            /**
             * Inverse of ordinal: 2 gives LOADING; indices outside 0..3 throw.
             */
            fun of(index: Int): RowType {
                return values()[index]
            }
        }
    }
}
