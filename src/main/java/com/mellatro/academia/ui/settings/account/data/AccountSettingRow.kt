/*
 * Tags an account settings row with its RowType, whose of() maps an ordinal back to the entry by
 * indexing values().
 */
package com.mellatro.academia.ui.settings.account.data

import androidx.annotation.StringRes
import com.mellatro.academia.R

class AccountSettingRow(val type: RowType) {
    enum class RowType(
        @StringRes val titleResId: Int
    ){
        MARGIN(-1),
        SNS(R.string.setting_menu_sns);
        companion object {
            fun of(idx: Int) = values()[idx]
        }
    }
}
