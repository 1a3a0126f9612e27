/*
 * Models one push settings row, either a notification holding a topic or an error holding a
 * message.
 */
package com.mellatro.academia.ui.settings.pushSetting.data

import com.mellatro.academia.model.PushNotificationTopic

data class PushSettingRow(
    val type: RowType,
    var topic: PushNotificationTopic? = null,
    val genericErrorMessage: String = ""
) {
    enum class RowType {
        NOTIFICATION, GENERIC_ERROR;
        companion object {
            /**
             * Maps an ordinal back to its type; an index outside 0..1 throws.
             */
            fun of(index: Int): RowType {
                return RowType.values()[index]
            }
        }
    }
}
