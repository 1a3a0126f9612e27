/*
 * Models one row of the settings screen. The RowType picks the title string and icon drawable. The
 * optional user, the mutable autoPlay flag, needAlert and genericErrorMessage carry per-row data,
 * with defaults of null, false, false and empty. An entry that passes -1 has no resource for that
 * slot, so callers must not resolve it with getString or getDrawable.
 */
package com.mellatro.academia.ui.settings.data

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.mellatro.academia.R
import com.mellatro.academia.model.User

class SettingsRow(
    val type: RowType,
    val user: User? = null,
    var autoPlay: Boolean = false,
    val needAlert: Boolean = false,
    val genericErrorMessage: String = ""
) {
    enum class RowType(
        @StringRes val titleResId: Int,
        @DrawableRes val iconResId: Int
    ) {
        MARGIN(-1, -1),
        PROFILE(-1, -1),
        ACCOUNT_TITLE(R.string.setting_account_title, -1),
        MOVIE_COMMENT_TITLE(R.string.setting_menu_movie_comment, -1),
        NOTIFICATION_TITLE(R.string.setting_menu_notification, -1),
        LEGAL_TITLE(R.string.setting_menu_legal, -1),
        ACCOUNT_MENU(R.string.setting_account_menu, R.drawable.ic_key_gray),
        DOWNLOAD_LIST(R.string.setting_menu_download_list, R.drawable.ic_download),
        MOVIE_TAGS(R.string.video_tag_title, R.drawable.ic_category),
        MOVIE_AND_DOWNLOAD_SETTING(R.string.video_setting_title, R.drawable.ic_image),
        MUTE(R.string.setting_menu_muted_users, R.drawable.ic_ban_comment),
        PUSH(R.string.setting_menu_push, R.drawable.ic_bell),
        AUTO_PLAY(R.string.setting_menu_movie_auto, R.drawable.ic_play_continuous),
        HELP(R.string.setting_menu_help, R.drawable.ic_help),
        TERMS_AND_SERVICE(
            R.string.setting_help_term_and_service,
            R.drawable.ic_document
        ),
        LOGOUT(R.string.logout, -1),
        ACADEMIA_MEMBER_ID(-1, -1),
        VERSION(-1, -1),
        GENERIC_ERROR(-1, -1);

        companion object {
            /**
             * Maps an ordinal back to its entry by indexing values(). Reordering or inserting
             * entries therefore changes which entry a stored index resolves to. Any index outside
             * 0 to 18 throws.
             */
            fun of(idx: Int) = values()[idx]
        }
    }
}
