/*
 * Shows a list of tags as toggleable items and keeps track of which ones are selected. Either
 * setTags overload replaces every row and redraws the whole list, and the second overload also
 * pre-selects some rows. Each Row holds its own selection state. A click in the view holder flips
 * that state, redraws the item and then calls the optional callback. getSelectedTags reads the
 * current state back out.
 */
package com.mellatro.academia.ui.registration

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.model.Tag
import com.mellatro.academia.model.UserTag

import kotlinx.android.extensions.LayoutContainer

import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein

class TagListAdapter(
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {
    override val kodein by kodein(context)

    /**
     * The same list drives binding and getSelectedTags, so its order is the order of the tags
     * passed to setTags.
     */
    private val rows = mutableListOf<Row>()

    /**
     * Stays null until setOnItemClick is called; clicks still toggle selection but notify nobody.
     */
    private var callback: (() -> Unit)? = null

    /**
     * selected is a var because the click handler changes the row in place instead of replacing
     * it.
     */
    data class Row(val tag: Tag, var selected: Boolean = false)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return UserTagViewHolder(parent.inflate(R.layout.view_tag_item, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as UserTagViewHolder).bind(rows[position], position)
    }

    override fun getItemCount() = rows.count()

    fun setOnItemClick(callback: () -> Unit) {
        this.callback = callback
    }

    /**
     * Every tag starts unselected, and any earlier selection is lost with the old rows.
     */
    fun setTags(tags: List<Tag>) {
        rows.clear()
        rows.addAll(tags.map { Row(it) })
        notifyDataSetChanged()
    }

    /**
     * Rows are matched by tagId against tag.id. For example, tags with ids 1, 2 and 3 plus one
     * UserTag with tagId 2 give rows selected false, true, false. A UserTag whose tagId matches no
     * tag is ignored.
     */
    fun setTags(
        tags: List<Tag>,
        userTags: List<UserTag>
    ) {
        rows.clear()
        // A tag starts selected when the user already has it
        rows.addAll(tags.map { tag ->
            Row(tag, userTags.any { it.tagId == tag.id })
        })
        notifyDataSetChanged()
    }

    /**
     * Keeps row order and returns an empty list when nothing is selected.
     */
    fun getSelectedTags(): List<Tag> {
        return rows.filter { it.selected }.map { it.tag }
    }

    inner class UserTagViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: Row, position: Int) {
            containerView.findViewById<TextView>(R.id.tagName).run {
                text = row.tag.displayName
            }

            // Both branches set the icon, its tint and the background, because a recycled holder
            // would otherwise keep the previous row's look.
            if (row.selected) {
                containerView.findViewById<ImageView>(R.id.icon).run {
                    setImageDrawable(ContextCompat.getDrawable(this@TagListAdapter.context,
                        R.drawable.ic_check))
                    setColorFilter(
                        ContextCompat.getColor(
                            this@TagListAdapter.context,
                            R.color.acAccentPrimary
                        ),
                        PorterDuff.Mode.SRC_IN
                    )
                }
                containerView.findViewById<ConstraintLayout>(R.id.container).background =
                    ContextCompat.getDrawable(context,
                        R.drawable.bg_tag_focused)
            } else {
                containerView.findViewById<ImageView>(R.id.icon).run {
                    setImageDrawable(ContextCompat.getDrawable(this@TagListAdapter.context,
                        R.drawable.ic_add))
                    setColorFilter(
                        ContextCompat.getColor(
                            this@TagListAdapter.context,
                            R.color.acTextColorSub
                        ),
                        PorterDuff.Mode.SRC_IN
                    )
                }
                containerView.findViewById<ConstraintLayout>(R.id.container).background =
                    ContextCompat.getDrawable(context,
                        R.drawable.bg_tag)
            }

            // The listener is set again on every bind, so it acts on the row bound last. The row
            // is changed before notifyItemChanged, so the re-bind draws the new state. The
            // callback runs last, so a getSelectedTags call inside it already includes this click.
            containerView.setOnNotTwiceClickListener {
                row.selected = row.selected.not()
                notifyItemChanged(position)
                callback?.invoke()
            }
        }
    }
}
