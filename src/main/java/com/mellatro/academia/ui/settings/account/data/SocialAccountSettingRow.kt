/*
 * Describes one social account settings row: its RowType fixes the title string and icon drawable,
 * connected is a mutable flag, and genericErrorMessage carries text that defaults to empty.
 */
package com.mellatro.academia.ui.settings.account.data

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.mellatro.academia.R

class SocialAccountSettingRow(
    val type: RowType,
    var connected: Boolean = false,
    val genericErrorMessage: String = ""
) {
    enum class RowType(
        @StringRes val titleResId: Int,
        @DrawableRes val iconResId: Int
    ){
        TITLE(R.string.account_setting_menu_sns, -1),
        FACEBOOK(R.string.account_setting_menu_facebook, R.drawable.ic_facebook_gray),
        TWITTER(R.string.account_setting_menu_twitter, R.drawable.ic_twitter_gray),
        GENERIC_ERROR(-1, -1);
        companion object {
            /**
             * Indexes values() directly, so idx must be an existing ordinal (0 to 3 here);
             * anything else throws ArrayIndexOutOfBoundsException.
             */
            fun of(idx: Int) = values()[idx]
        }
    }
}
