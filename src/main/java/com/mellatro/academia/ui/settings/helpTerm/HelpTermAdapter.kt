/*
 * Backs the help and terms list. initList fills a fixed sequence: a margin row followed by four
 * content rows. getItemViewType reports each row's RowType ordinal, and onCreateViewHolder turns
 * that ordinal back into a RowType to choose the margin or text-with-arrow layout. Content rows
 * report taps through the callback registered with setOnClickItemCallback, passing the tapped
 * row's type.
 */
package com.mellatro.academia.ui.settings.helpTerm

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.ui.settings.helpTerm.data.HelpTermRow
import kotlinx.android.extensions.LayoutContainer
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein

class HelpTermAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {
    /* variables */
    override val kodein by kodein(context)
    /* callback */
    private var itemCallback: ((HelpTermRow.RowType) -> Unit)? = null
    /* view */
    private val rows = mutableListOf<HelpTermRow>()

    /* recycler view override */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (HelpTermRow.RowType.of(viewType)) {
            HelpTermRow.RowType.MARGIN -> MarginViewHolder(parent.inflate(R.layout.row_setting_margin))
            else -> SettingContentsViewHolder(parent.inflate(R.layout.row_setting_text_with_arrow))
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        // The type checked here must agree with the layout onCreateViewHolder chose for the same
        // ordinal, or the cast throws ClassCastException.
        when (row.type) {
            HelpTermRow.RowType.MARGIN -> (holder as MarginViewHolder).bind()
            else -> (holder as SettingContentsViewHolder).bind(row)
        }
    }

    override fun getItemViewType(position: Int) = rows[position].type.ordinal

    override fun getItemCount() = rows.size

    fun setOnClickItemCallback(callback: (HelpTermRow.RowType) -> Unit) {
        itemCallback = callback
    }

    /* public */
    fun initList() {
        // Clearing first makes repeated calls rebuild the same five rows instead of appending
        // duplicates.
        rows.clear()
        rows.add(HelpTermRow(HelpTermRow.RowType.MARGIN))
        rows.add(HelpTermRow(HelpTermRow.RowType.TERM_OF_SERVICE))
        rows.add(HelpTermRow(HelpTermRow.RowType.POLICY))
        rows.add(HelpTermRow(HelpTermRow.RowType.COMMERCIAL_TRANSACT))
        rows.add(HelpTermRow(HelpTermRow.RowType.LICENSE))
        notifyDataSetChanged()
    }

    /* ViewHolders */
    private class MarginViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind() {}
    }

    inner class SettingContentsViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: HelpTermRow) {
            containerView.findViewById<TextView>(R.id.title).text =
                context.getString(row.type.titleResId)
            // The listener is replaced on every bind, so a recycled holder reports its current row
            // rather than one it showed before.
            containerView.findViewById<ConstraintLayout>(R.id.contentsContainer)
                .setOnNotTwiceClickListener { itemCallback?.invoke(row.type) }

            // LICENSE is the last row in initList, so its divider is hidden. The else branch must
            // show the divider again, because a holder recycled from a LICENSE row keeps the
            // hidden state.
            when (row.type) {
                HelpTermRow.RowType.LICENSE -> {
                    containerView.findViewById<View>(R.id.contentsDivider).hide()
                }
                else -> {
                    containerView.findViewById<View>(R.id.contentsDivider).show()
                }
            }
        }
    }
}
