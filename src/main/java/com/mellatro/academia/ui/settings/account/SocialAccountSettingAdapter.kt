/*
 * Renders the social account settings list: a title row, a Facebook row, a Twitter row and
 * optionally an error row. The rows live in one mutable list that initList rebuilds,
 * updateSocialStatus edits in place and showGenericError appends to, and each of them notifies the
 * RecyclerView afterwards. A row's type ordinal is used as its view type, so one enum drives both
 * holder creation and binding. Taps on a content row reach the registered callback as the row type
 * paired with its connected flag.
 */
package com.mellatro.academia.ui.settings.account

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.NPSocialConnectionStatus
import com.mellatro.academia.params.SocialAccountType
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.settings.account.data.SocialAccountSettingRow
import kotlinx.android.extensions.LayoutContainer
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein

class SocialAccountSettingAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {

    override val kodein by kodein(context)

    /**
     * Null until setOnClickItemCallback is called, so taps before then do nothing.
     */
    private var itemCallback: ((Pair<SocialAccountSettingRow.RowType, Boolean>) -> Unit)? = null

    private val rows = mutableListOf<SocialAccountSettingRow>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the ordinal from getItemViewType turned back into a RowType; every type
        // other than TITLE and GENERIC_ERROR gets the content row layout.
        return when (SocialAccountSettingRow.RowType.of(viewType)) {
            SocialAccountSettingRow.RowType.TITLE ->
                TitleViewHolder(parent.inflate(R.layout.row_setting_title))

            SocialAccountSettingRow.RowType.GENERIC_ERROR ->
                GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))

            else ->
                SettingContentsViewHolder(parent.inflate(R.layout.row_social_account_setting))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = rows[position]
        when (data.type) {
            SocialAccountSettingRow.RowType.TITLE -> (holder as TitleViewHolder).bind(data)
            SocialAccountSettingRow.RowType.GENERIC_ERROR -> (holder as GenericErrorViewHolder).bind(data.genericErrorMessage)
            else -> (holder as SettingContentsViewHolder).bind(data)
        }
    }

    /**
     * The enum ordinal doubles as the view type, so the order of RowType constants has to stay in
     * step with the mapping in RowType.of.
     */
    override fun getItemViewType(position: Int) = rows[position].type.ordinal

    override fun getItemCount(): Int = rows.size

    fun setOnClickItemCallback(callback: (Pair<SocialAccountSettingRow.RowType, Boolean>) -> Unit) {
        itemCallback = callback
    }

    /**
     * Replaces every row; a null hasFacebook or hasTwitter counts as not connected, so hasFacebook
     * = null with hasTwitter = true shows Facebook unconnected and Twitter connected.
     */
    fun initList(status: NPSocialConnectionStatus) = rows.run {
        clear()
        add(SocialAccountSettingRow(SocialAccountSettingRow.RowType.TITLE))
        add(SocialAccountSettingRow(SocialAccountSettingRow.RowType.FACEBOOK, status.hasFacebook ?: false))
        add(SocialAccountSettingRow(SocialAccountSettingRow.RowType.TWITTER, status.hasTwitter ?: false))
        notifyDataSetChanged()
    }

    fun updateSocialStatus(socialAccountType: SocialAccountType, connected: Boolean) {
        // Any type other than TWITTER is looked up as the FACEBOOK row.
        val target = with(rows) {
            if (socialAccountType == SocialAccountType.TWITTER) {
                firstOrNull { data -> data.type == SocialAccountSettingRow.RowType.TWITTER }
            } else {
                firstOrNull { data -> data.type == SocialAccountSettingRow.RowType.FACEBOOK }
            }
        }
        target?.connected = connected
        // Only the matched row is rebound, which refreshes its connected or unconnected label
        // without redrawing the list.
        notifyItemChanged(rows.indexOf(target))
    }

    /**
     * Each call appends one more error row after the existing rows; it remains until initList
     * clears the list.
     */
    fun showGenericError(message: String) {
        rows.add(
            SocialAccountSettingRow(SocialAccountSettingRow.RowType.GENERIC_ERROR, genericErrorMessage = message)
        )
        notifyDataSetChanged()
    }

    private inner class TitleViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(data: SocialAccountSettingRow) {
            containerView.findViewById<TextView>(R.id.settingTitle).text =
                context.getString(data.type.titleResId)
        }
    }

    private inner class SettingContentsViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView),
        LayoutContainer {

        fun bind(data: SocialAccountSettingRow) {
            containerView.findViewById<TextView>(R.id.title).text =
                context.getString(data.type.titleResId)
            // The lambda reads data.connected at tap time, not at bind time, and data is the same
            // row object that updateSocialStatus mutates, so a tap reports the current flag.
            containerView.findViewById<ConstraintLayout>(R.id.contentsContainer).setOnNotTwiceClickListener {
                itemCallback?.invoke(Pair(data.type, data.connected))
            }
            containerView.findViewById<ImageView>(R.id.contentsIcon).setImageResource(data.type.iconResId)

            if (data.connected) {
                containerView.findViewById<TextView>(R.id.current).text = context.getText(R.string.account_setting_connected)
            } else {
                containerView.findViewById<TextView>(R.id.current).text = context.getText(R.string.account_setting_unconnected)
            }

            // twitterのときだけ下線を消す
            when (data.type) {
                // The else branch calls show() because a recycled holder may still have its
                // divider hidden from an earlier Twitter bind.
                SocialAccountSettingRow.RowType.TWITTER -> containerView.findViewById<View>(R.id.divider).hide()
                else -> containerView.findViewById<View>(R.id.divider).show()
            }
        }
    }

}
