/*
 * Backs a RecyclerView list of notices with one mutable list of rows. Each row's type picks both
 * the layout that is inflated and the holder that binds it. The type's ordinal is used as the view
 * type, so creating and binding holders branch on the same enum. Callers grow and shrink the list
 * through the add, remove, clear and error methods, and each one edits the rows and then sends the
 * matching notify call. Tapping a notice that has a URL passes the URL to the registered callback
 * and redraws that row as read.
 */
package com.mellatro.academia.ui.notice

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.loadCenterInside
import com.mellatro.academia.extension.formatElapsed
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.toHtml
import com.mellatro.academia.extension.visible
import com.mellatro.academia.model.Notification
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.notice.data.NoticeRow
import com.mellatro.academia.usecase.ImageFacade

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_information.*

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.instance

class NoticeAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {

    /**
     * The context must implement KodeinAware, or this cast throws when the adapter is built; the
     * image facade below is looked up in that container.
     */
    override val kodein: Kodein = (context as KodeinAware).kodein
    /**
     * Positions, counts and view types all come from this list, so every method that changes it
     * must also send a matching notify call or the list falls out of step.
     */
    internal val rows = mutableListOf<NoticeRow>()
    private var informationClick: ((String) -> Unit)? = null
    private val imageFacade by instance<ImageFacade>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (NoticeRow.RowType.of(viewType)) {
            NoticeRow.RowType.TITLE -> NoticeTitleViewHolder(parent.inflate(R.layout.row_information_title))
            NoticeRow.RowType.INFORMATION -> InformationViewHolder(parent.inflate(R.layout.row_information))
            NoticeRow.RowType.LOADING -> LoadingViewHolder(parent.inflate(R.layout.row_more_loading))
            NoticeRow.RowType.GENERIC_ERROR -> GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            NoticeRow.RowType.TITLE -> (holder as NoticeTitleViewHolder).bind()
            NoticeRow.RowType.INFORMATION -> (holder as InformationViewHolder).bind(position, row)
            NoticeRow.RowType.LOADING -> (holder as LoadingViewHolder).bind()
            NoticeRow.RowType.GENERIC_ERROR -> (holder as GenericErrorViewHolder).bind(row.genericErrorMessage)
        }
    }

    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

    override fun getItemCount(): Int = rows.size

    /**
     * Counts only rows whose notification has read set to false; title and loading rows, which
     * have no notification, are not counted.
     */
    fun getUnreadCount() = rows.filter { it.notification?.read == false }.size

    fun setInformationClickCallback(callback: ((String) -> Unit)) {
        this.informationClick = callback
    }

    private inner class NoticeTitleViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind() {

        }
    }

    inner class InformationViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(position: Int, row: NoticeRow) {
            val uri = row.notification?.url
            // A row whose URL is null or empty gets no click handling.
            if (uri.isNullOrEmpty()) {
                informationContainer.isClickable = false
            } else {
                informationContainer.isClickable = true
                // Opening a notification marks it as read.
                informationContainer.setOnNotTwiceClickListener {
                    informationClick?.invoke(uri)
                    // Swaps in a copy of the row whose notification is marked read, so the next
                    // bind hides the unread marker.
                    rows[position] = row.copy(notification = row.notification?.copy(read = true))
                    notifyItemChanged(position)
                }
            }

            icon.loadCenterInside(imageFacade, row.notification?.icon)
            unreadIcon.visible(row.notification?.read == false)
            notificationContents.text = row.notification?.message?.toHtml()
            createdAt.text = row.notification?.notifiedAt?.formatElapsed(context)
        }
    }

    private inner class LoadingViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind() {
        }
    }

    fun addNotifications(notifications: Paginatable<Notification>?) {
        // New rows go after the existing ones; with 3 rows and 5 notifications, positions 3
        // through 7 are inserted. A null argument gives a range of zero.
        val start = rows.size
        notifications?.models?.forEach { notification ->
            rows.add(NoticeRow(NoticeRow.RowType.INFORMATION, notification))
        }
        this.notifyItemRangeInserted(start, rows.size - start)
    }

    fun addTitle() {
        // The title always goes at position 0, which shifts every other row down by one.
        rows.add(0, NoticeRow(NoticeRow.RowType.TITLE))
        this.notifyItemInserted(0)
    }

    fun addLoading() {
        rows.add(NoticeRow(NoticeRow.RowType.LOADING))
        this.notifyItemInserted(rows.size - 1)
    }

    fun removeLoadingIfNeeded() {
        val isLoading = rows.any { it.type == NoticeRow.RowType.LOADING }
        if (isLoading) {
            rows.removeAt(rows.size - 1)
            // After the removal, rows.size equals the index the removed row had.
            this.notifyItemRemoved(rows.size)
        }
    }

    fun clearContents() {
        // Counts the rows past the title that is kept; once cleared, only one title row remains at
        // position 0.
        val removedItemCount = rows.size - 1
        rows.clear()
        rows.add(NoticeRow(NoticeRow.RowType.TITLE))
        this.notifyItemRangeRemoved(1, removedItemCount)
    }

    fun showGenericError(message: String) {
        rows.add(NoticeRow(type = NoticeRow.RowType.GENERIC_ERROR, genericErrorMessage = message))
        // Refreshes the whole list instead of announcing a single insert.
        this.notifyDataSetChanged()
    }
}
