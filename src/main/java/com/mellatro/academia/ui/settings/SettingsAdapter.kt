/*
 * Shows a fixed settings screen as a RecyclerView list. initList fills `rows` in display order.
 * getItemViewType turns each row's RowType into its ordinal, and onCreateViewHolder maps that
 * ordinal back to a RowType to inflate the matching layout. onBindViewHolder then casts the holder
 * by the same RowType and fills it from the row, the injected user manager and device info, and
 * the constructor's `tags`. Row taps go out through `itemCallback` as the tapped RowType, and
 * auto-play switch changes go out through `autoPlayCallback`; while a callback is unset, its
 * events are dropped.
 */
package com.mellatro.academia.ui.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.loadCircle
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.visible
import com.mellatro.academia.model.User
import com.mellatro.academia.model.UserTag
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.settings.data.SettingsRow
import com.mellatro.academia.ui.settings.data.SettingsRow.RowType
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.device.DeviceInfo
import com.mellatro.academia.util.user.AcademiaUserManager
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_setting_academia_member_id.*
import kotlinx.android.synthetic.main.row_setting_auto_play.*
import kotlinx.android.synthetic.main.row_setting_contents.*
import kotlinx.android.synthetic.main.row_setting_contents_simple.*
import kotlinx.android.synthetic.main.row_setting_profile.*
import kotlinx.android.synthetic.main.row_setting_title.*
import kotlinx.android.synthetic.main.row_setting_version_info.*
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class SettingsAdapter(private val context: Context, private val tags: List<UserTag>): RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {

    /**
     * The image, user-manager and device dependencies below are resolved from the Kodein container
     * found through `context`, so the context passed in must be able to supply one.
     */
    override val kodein: Kodein by kodein(context)
    private val imageFacade: ImageFacade by instance()
    private val manager: AcademiaUserManager by instance()
    private val device: DeviceInfo by instance()

    /**
     * Stays null until setOnChangeAutoPlayCallback is called; toggles made before then still
     * update the row's `autoPlay` but reach no caller.
     */
    private var autoPlayCallback: ((Boolean) -> Unit)? = null
    /**
     * Receives the RowType rather than a position, so the caller tells rows apart by type alone.
     */
    private var itemCallback: ((RowType) -> Unit)? = null

    /**
     * The single source for item count, view types and binding; it is only rebuilt by initList or
     * extended by showGenericError.
     */
    private val rows = mutableListOf<SettingsRow>()

    /**
     * Click listeners read this field when tapped, not when bound, so a callback set after binding
     * still receives taps on rows already shown.
     */
    fun setOnClickItemCallback(callback: (RowType) -> Unit) {
        itemCallback = callback
    }

    fun setOnChangeAutoPlayCallback(callback: (Boolean) -> Unit) {
        autoPlayCallback = callback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The type-to-layout mapping here must match the casts in onBindViewHolder, or binding
        // fails with a ClassCastException.
        return when (RowType.of(viewType)) {
            RowType.MARGIN -> MarginViewHolder(parent.inflate(R.layout.row_setting_margin))
            RowType.PROFILE -> ProfileViewHolder(parent.inflate(R.layout.row_setting_profile))
            RowType.ACADEMIA_MEMBER_ID -> AcademiaMemberIdViewHolder(parent.inflate(R.layout.row_setting_academia_member_id))
            RowType.VERSION -> VersionInfoViewHolder(parent.inflate(R.layout.row_setting_version_info))
            // The four section headers share one layout, so their holders can be recycled for one
            // another.
            RowType.ACCOUNT_TITLE,
            RowType.MOVIE_COMMENT_TITLE,
            RowType.NOTIFICATION_TITLE,
            RowType.LEGAL_TITLE -> TitleViewHolder(parent.inflate(R.layout.row_setting_title))
            RowType.ACCOUNT_MENU,
            RowType.DOWNLOAD_LIST,
            RowType.MOVIE_TAGS,
            RowType.MOVIE_AND_DOWNLOAD_SETTING,
            RowType.MUTE,
            RowType.PUSH,
            RowType.HELP,
            RowType.TERMS_AND_SERVICE -> SettingContentsViewHolder(parent.inflate(R.layout.row_setting_contents))
            RowType.LOGOUT -> SettingContentsSimpleViewHolder(parent.inflate(R.layout.row_setting_contents_simple))
            RowType.AUTO_PLAY -> SettingAutoPlayViewHolder(parent.inflate(R.layout.row_setting_auto_play))
            RowType.GENERIC_ERROR -> GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast in each branch holds because getItemViewType reported this same row's type when
        // the holder was created.
        val item = rows[position]
        when (item.type) {
            RowType.MARGIN -> {
                (holder as MarginViewHolder).bind()
            }
            RowType.PROFILE -> {
                (holder as ProfileViewHolder).bind(item)
            }
            RowType.ACCOUNT_TITLE,
            RowType.MOVIE_COMMENT_TITLE,
            RowType.NOTIFICATION_TITLE,
            RowType.LEGAL_TITLE -> {
                (holder as TitleViewHolder).bind(item)
            }
            RowType.ACCOUNT_MENU,
            RowType.DOWNLOAD_LIST,
            RowType.MOVIE_TAGS,
            RowType.MOVIE_AND_DOWNLOAD_SETTING,
            RowType.MUTE,
            RowType.PUSH,
            RowType.HELP,
            RowType.TERMS_AND_SERVICE -> {
                (holder as SettingContentsViewHolder).bind(item)
            }
            RowType.LOGOUT -> {
                (holder as SettingContentsSimpleViewHolder).bind(item)
            }
            RowType.AUTO_PLAY -> {
                (holder as SettingAutoPlayViewHolder).bind(item)
            }
            RowType.ACADEMIA_MEMBER_ID -> {
                (holder as AcademiaMemberIdViewHolder).bind(item)
            }
            RowType.VERSION -> {
                (holder as VersionInfoViewHolder).bind(item)
            }
            // Error rows carry only a message, which is handed to the shared error holder.
            RowType.GENERIC_ERROR -> {
                (holder as GenericErrorViewHolder).bind(item.genericErrorMessage)
            }
        }
    }

    /**
     * Ordinals are stable within a run, and both directions of the mapping use the same enum, so
     * reordering RowType does not break it.
     */
    override fun getItemViewType(position: Int) = rows[position].type.ordinal

    override fun getItemCount(): Int = rows.size

    /**
     * Clears and rebuilds all 21 rows, so calling it again also drops any error row added by
     * showGenericError. `user` may be null, in which case the profile row binds nothing.
     */
    fun initList(user: User?, autoPlay: Boolean, needAlert: Boolean) {
        rows.clear()
        rows.add(SettingsRow(RowType.MARGIN))
        rows.add(SettingsRow(RowType.PROFILE, user))
        rows.add(SettingsRow(RowType.ACADEMIA_MEMBER_ID))
        // 以下、アカウント
        rows.add(SettingsRow(RowType.ACCOUNT_TITLE))
        rows.add(SettingsRow(RowType.ACCOUNT_MENU))
        // 以下、通知
        rows.add(SettingsRow(RowType.NOTIFICATION_TITLE))
        rows.add(SettingsRow(RowType.PUSH))
        // 以下、動画再生・コメント
        rows.add(SettingsRow(RowType.MOVIE_COMMENT_TITLE))
        // `needAlert` is read only by the DOWNLOAD_LIST branch of SettingContentsViewHolder, where
        // it shows the alert icon.
        rows.add(SettingsRow(RowType.DOWNLOAD_LIST, needAlert = needAlert))
        rows.add(SettingsRow(RowType.MOVIE_TAGS))
        rows.add(SettingsRow(RowType.MOVIE_AND_DOWNLOAD_SETTING))
        rows.add(SettingsRow(RowType.AUTO_PLAY, autoPlay = autoPlay))
        rows.add(SettingsRow(RowType.MUTE))
        // 以下、法的情報等
        rows.add(SettingsRow(RowType.MARGIN))
        rows.add(SettingsRow(RowType.LEGAL_TITLE))
        rows.add(SettingsRow(RowType.HELP))
        rows.add(SettingsRow(RowType.TERMS_AND_SERVICE))
        rows.add(SettingsRow(RowType.MARGIN))
        rows.add(SettingsRow(RowType.LOGOUT))
        rows.add(SettingsRow(RowType.MARGIN))
        rows.add(SettingsRow(RowType.VERSION))
        notifyDataSetChanged()
    }

    /**
     * Appends below the existing rows. After initList's 21 rows, the error lands at position 21,
     * under VERSION. Each call adds another error row, and the next initList removes them all.
     */
    fun showGenericError(message: String) {
        rows.add(SettingsRow(RowType.GENERIC_ERROR, genericErrorMessage = message))
        notifyDataSetChanged()
    }

    private inner class MarginViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind() {
        }

    }

    private inner class TitleViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: SettingsRow) {
            // Header text comes from the RowType's own `titleResId`, so one holder serves all four
            // sections.
            settingTitle.text = context.getString(row.type.titleResId)
        }

    }

    inner class ProfileViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: SettingsRow) {
            // With a null user, nothing is set: the views keep their layout defaults and the
            // profile area gets no click listener.
            row.user?.let { user ->
                userIcon.loadCircle(imageFacade, user.displayIcon, ImageFacade.AttributeData.ofUser())
                userName.text = user.displayName
                // A null or blank address hides the field rather than showing an empty line.
                if (user.mailAddress.isNullOrBlank()) {
                    mailAdress.gone()
                } else {
                    mailAdress.show()
                    mailAdress.text = user.mailAddress
                }
                profileContainer.setOnNotTwiceClickListener {
                    itemCallback?.invoke(row.type)
                }
            }
        }
    }

    inner class AcademiaMemberIdViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: SettingsRow) {
            // Rebuilt on every bind from the manager's current status and uid, in the form "status
            // (uid)".
            academiaMemberTitle.text = "${manager.getAcademiaStatus()} (${manager.self.uid})"
            // 非会員の場合のみタップ可能
            if (!manager.isAcademiaUser()) {
                academiaMemberContainer.setOnNotTwiceClickListener {
                    itemCallback?.invoke(row.type)
                }
            }
        }

    }

    inner class SettingContentsViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: SettingsRow) {
            contentsIcon.setImageResource(row.type.iconResId)
            title.text = context.getString(row.type.titleResId)

            // Chooses the divider, alert icon and "not selected" marker per type. Rows that fall
            // to `else` (ACCOUNT_MENU, PUSH, MUTE, TERMS_AND_SERVICE) show none of the three.
            when (row.type) {
                RowType.AUTO_PLAY,
                RowType.MOVIE_AND_DOWNLOAD_SETTING,
                RowType.HELP -> {
                    divider.show()
                    alertIcon.hide()
                    notSelected.hide()
                }
                RowType.DOWNLOAD_LIST -> {
                    // Shows the alert icon only when the row was built with `needAlert` true.
                    alertIcon.visible(row.needAlert)
                    divider.show()
                    notSelected.hide()
                }
                RowType.MOVIE_TAGS -> {
                    divider.show()
                    alertIcon.hide()
                    // The marker reflects the `tags` list given to the constructor, so it shows
                    // only when that list is empty.
                    notSelected.visible(tags.isEmpty())
                }
                else -> {
                    divider.hide()
                    alertIcon.hide()
                    notSelected.hide()
                }
            }
            // The listener is reassigned on every bind, so a recycled holder reports the type of
            // the row it now shows.
            contentsContainer.setOnNotTwiceClickListener {
                itemCallback?.invoke(row.type)
            }
        }
    }

    inner class SettingContentsSimpleViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: SettingsRow) {
            simpleTitle.text = context.getString(row.type.titleResId)
            simpleContainer.setOnNotTwiceClickListener {
                itemCallback?.invoke(row.type)
            }
        }
    }

    inner class SettingAutoPlayViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: SettingsRow) {
            // The icon comes from AUTO_PLAY's `iconResId`, since this holder serves only that row.
            autoPlayIcon.setImageResource(row.type.iconResId)
            // The checked state comes from the row, which each toggle keeps up to date. The old
            // listener is removed first, so a rebind's isChecked assignment posts nothing.
            autoPlaySwitch.setOnCheckedChangeListener(null)
            autoPlaySwitch.isChecked = row.autoPlay
            // Every user toggle is kept in the row and forwarded to the caller.
            autoPlaySwitch.setOnCheckedChangeListener { _, isChecked ->
                row.autoPlay = isChecked
                autoPlayCallback?.invoke(isChecked)
            }
        }

    }

    inner class VersionInfoViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: SettingsRow) {
            // `versionName` is formatted into the version string resource, while the build line
            // shows the raw `versionCode` number.
            version.text = context.getString(R.string.setting_menu_version, device.versionName)
            build.text = device.versionCode.toString()

            // The version row is tappable too, reporting RowType.VERSION through the same item
            // callback.
            versionContainer.setOnNotTwiceClickListener {
                itemCallback?.invoke(row.type)
            }
        }
    }

}
