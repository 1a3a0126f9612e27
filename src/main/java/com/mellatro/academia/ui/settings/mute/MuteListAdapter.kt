/*
 * Shows a paged list of muted users, with one row per user, a trailing loading row while more
 * pages exist, and an empty-message row when a page brings no users. Each page comes in through
 * addMutedUsers, which drops the old loading row, appends the new rows and reports the inserted
 * range. Binding the loading row later asks the host for the next page through loadMoreCallback.
 * The rows list alone decides view types and counts. The host should set the user-click, unmute
 * and load-more callbacks before rows are bound, because until then those events do nothing.
 */
package com.mellatro.academia.ui.settings.mute

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mellatro.academia.R
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.isNotNullEmpty
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.toNPRoundedUserIcon
import com.mellatro.academia.model.User
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.settings.mute.data.MuteListRow
import com.mellatro.academia.usecase.ImageFacade

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_generic_empty.emptyTitle
import kotlinx.android.synthetic.main.row_mute_user.muteSwitch
import kotlinx.android.synthetic.main.row_mute_user.proIcon
import kotlinx.android.synthetic.main.row_mute_user.userIcon
import kotlinx.android.synthetic.main.row_mute_user.userName

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class MuteListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {
    override val kodein: Kodein by kodein(context)
    private val rows: MutableList<MuteListRow> = mutableListOf()
    private val imageFacade: ImageFacade by instance()

    private var userClick: ((User, View) -> Unit)? = null
    private var deleteMuteClick: ((User) -> Unit)? = null
    private var loadMoreCallback: ((Int) -> Unit)? = null

    /**
     * The viewType here is the RowType ordinal that getItemViewType returns for the row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (MuteListRow.RowType.of(viewType)) {
            MuteListRow.RowType.COLUMN -> MuteUserViewHolder(parent.inflate(R.layout.row_mute_user))
            MuteListRow.RowType.LOADING -> LoadingViewHolder(parent.inflate(R.layout.row_more_loading))
            MuteListRow.RowType.EMPTY -> EmptyViewHolder(parent.inflate(R.layout.row_generic_empty))
        }
    }

    /**
     * Each cast relies on onCreateViewHolder having built the matching holder for this row's view
     * type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            MuteListRow.RowType.COLUMN -> {
                holder as MuteUserViewHolder
                holder.bind(row)
            }
            MuteListRow.RowType.LOADING -> {
                holder as LoadingViewHolder
                holder.bind(row)
            }
            MuteListRow.RowType.EMPTY -> {
                holder as EmptyViewHolder
                holder.bind(row)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return rows[position].type.ordinal
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    fun setUserClickCallback(callback: (User, View) -> Unit) {
        userClick = callback
    }

    fun setDeleteMuteClickCallback(callback: (User) -> Unit) {
        deleteMuteClick = callback
    }

    fun setOnLoadMoreCallback(callback: (Int) -> Unit) {
        loadMoreCallback = callback
    }

    /**
     * Called once per fetched page. For example, with 20 user rows plus a loading row, a page of
     * 20 users with next 40 first removes the loading row, leaving a size of 20. It then appends
     * 20 user rows and a loading row carrying 40, and reports 21 rows inserted from position 20.
     */
    fun addMutedUsers(users: Paginatable<User>?) {
        removeLoadingIfNeeded()
        val prevSize = rows.size

        // A null or empty page adds the empty-message row in place of users, even when earlier
        // pages already added users.
        if (users?.models.isNotNullEmpty()) {
            users?.models?.forEach {
                rows.add(MuteListRow(MuteListRow.RowType.COLUMN, it))
            }
        } else {
            addEmpty()
        }

        // A next value that is null or 0 means there is no further page, so no loading row is
        // added.
        if (users?.next ?: 0 != 0) {
            rows.add(MuteListRow(MuteListRow.RowType.LOADING, next = users?.next ?: 0))
        }

        notifyItemRangeInserted(prevSize, rows.size - prevSize)
    }

    private fun addEmpty() {
        rows.add(MuteListRow(MuteListRow.RowType.EMPTY, genericEmptyMessage = context.getString(R.string.mute_list_empty)))
    }

    /**
     * Only the last row is checked, since addMutedUsers always appends the loading row after the
     * users.
     */
    private fun removeLoadingIfNeeded() {
        if (rows.lastOrNull()?.type == MuteListRow.RowType.LOADING) {
            rows.removeAt((rows.size - 1))
            // After the removal, rows.size equals the index the loading row had.
            notifyItemRemoved(rows.size)
        }
    }

    /**
     * Views are recycled, so each bind resets the icon, badge, name and switch state.
     */
    inner class MuteUserViewHolder(
        override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: MuteListRow) {
            userIcon.load(imageFacade, row.user.displayIcon.toNPRoundedUserIcon())
            userIcon.setOnNotTwiceClickListener {
                userClick?.invoke(row.user, userIcon)
            }

            val isProfessor = row.user.professor ?: false
            val isProPicker = row.user.proPicker ?: false

            // The badge is made visible first because an earlier bind may have hidden it.
            // Professor is checked before pro picker.
            proIcon.visibility = View.VISIBLE
            when {
                isProfessor -> proIcon.setImageResource(R.drawable.ic_professor)
                isProPicker -> proIcon.setImageResource(R.drawable.ic_pro)
                else -> proIcon.hide()
            }
            userName.text = row.user.displayName
            // The old listener is cleared before isChecked is set, so restoring a recycled switch
            // does not fire the previous row's listener and unmute the wrong user.
            muteSwitch.setOnCheckedChangeListener(null)
            muteSwitch.isChecked = row.enabled
            // Turning the switch off removes the user from the mute list
            muteSwitch.setOnCheckedChangeListener { _, _ ->
                row.enabled = !row.enabled
                // The enabled flag flips on every change, so only a change that leaves it false
                // calls deleteMuteClick. The row stays in the list.
                if (!row.enabled) {
                    deleteMuteClick?.invoke(row.user)
                }
            }
        }
    }

    /**
     * The request is posted rather than made inside bind, so the host's callback runs after the
     * current bind returns.
     */
    inner class LoadingViewHolder(
        override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: MuteListRow) {
            // Request the next page once the loading row is bound
            Handler().post {
                // The stored next value is passed on as is, and 0 is skipped.
                if (row.next != 0) loadMoreCallback?.invoke(row.next)
            }
        }
    }

    /**
     * Shows the message that addEmpty stored on the row.
     */
    private inner class EmptyViewHolder(
        override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: MuteListRow) {
            emptyTitle.text = row.genericEmptyMessage
        }
    }
}
