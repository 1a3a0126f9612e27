/*
 * Feeds a RecyclerView from one flat row list of participants, plus one trailing loading row while
 * more pages exist, and error rows. Each page given to addParticipants is appended after any old
 * loading row is dropped. A new loading row carrying the page's next value is added when next is
 * nonzero. Binding that loading row fires loadMoreCallback with next, so scrolling to the end
 * requests the next page. The view type is the RowType ordinal, which onCreateViewHolder maps back
 * through RowType.of.
 */
package com.mellatro.academia.ui.participantslist

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.model.User
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.participantslist.data.ParticipantsListRow
import com.mellatro.academia.ui.participantslist.data.ParticipantsListRow.RowType
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_participants.*
import kotlinx.android.synthetic.main.row_participants.view.*
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein

class ParticipantsListAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {
    override val kodein by kodein(context)

    /**
     * Display order equals list order; a loading row is only ever added at the end.
     */
    private val rows: MutableList<ParticipantsListRow> = mutableListOf()

    /**
     * Stays null until setUserClickCallback is called; taps before that do nothing.
     */
    private var userClick: ((user: User, from: View) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (RowType.of(viewType)) {
            RowType.PARTICIPANT -> ParticipantViewHolder(parent.inflate(R.layout.row_participants))
            RowType.LOADING -> LoadingViewHolder(parent.inflate(R.layout.row_more_loading))
            RowType.GENERIC_ERROR -> GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = rows[position]
        when (item.type) {
            // The casts hold because getItemViewType and onCreateViewHolder derive the holder from
            // the same row type.
            RowType.PARTICIPANT -> (holder as ParticipantViewHolder).bind(item)
            RowType.LOADING -> (holder as LoadingViewHolder).bind(item)
            RowType.GENERIC_ERROR -> (holder as GenericErrorViewHolder).bind(item.genericErrorMessage)
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = rows[position]
        return item.type.ordinal
    }

    override fun getItemCount() = rows.size

    fun setUserClickCallback(callback: (user: User, from: View) -> Unit) {
        userClick = callback
    }

    /**
     * Receives the page number stored in the loading row; null means reaching the end loads
     * nothing.
     */
    private var loadMoreCallback: ((next: Int) -> Unit)? = null

    fun setOnLoadMoreCallback(callback: (next: Int) -> Unit) {
        loadMoreCallback = callback
    }

    fun addParticipants(users: Paginatable<User>?) {
        // Dropping the old loading row first keeps the new participants directly after the
        // existing ones.
        removeLoadingIfNeeded()
        val positionStart = rows.size
        users?.models?.forEach { user ->
            rows.add(ParticipantsListRow(RowType.PARTICIPANT, user = user))
        }
        // E.g. next = 3 appends a loading row with next 3; a null page or next = 0 adds none,
        // ending pagination.
        if ((users?.next ?: 0) != 0) {
            rows.add(ParticipantsListRow(RowType.LOADING, next = users?.next ?: 0))
        }
        // The count includes the loading row; if the page was null or empty with next 0, this
        // reports zero inserted items.
        notifyItemRangeInserted(positionStart, rows.size - positionStart)
    }

    fun showGenericError(message: String) {
        removeLoadingIfNeeded()
        rows.add(ParticipantsListRow(RowType.GENERIC_ERROR, genericErrorMessage = message))
        // The error row replaces a pending loading row, so no further page is requested after a
        // failure.
        notifyDataSetChanged()
    }

    private fun removeLoadingIfNeeded() {
        val lastRow = rows.lastOrNull()
        if (lastRow?.type == RowType.LOADING) {
            rows.removeAt(rows.size - 1)
            // After removal rows.size equals the removed row's old index.
            notifyItemRemoved(rows.size)
        }
    }

    inner class ParticipantViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        fun bind(row: ParticipantsListRow) {
            row.user?.also { user ->
                userContainer.userView.setUser(user)
                // The row's icon view is passed along as the source view for the click handler.
                userContainer.userView.setOnNotTwiceClickListener {
                    userClick?.invoke(user, userContainer.userView.findViewById<ImageView>(R.id.icon))
                }
            }
        }
    }

    inner class LoadingViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ParticipantsListRow) {
            // Posting defers the callback past the current bind, so adapter changes it triggers do
            // not happen while RecyclerView is binding.
            Handler().post {
                // Only loading rows built with a nonzero next reach this, so the guard stops a
                // default next of zero from requesting a page.
                if (row.next != 0) {
                    loadMoreCallback?.invoke(row.next)
                }
            }
        }
    }
}
