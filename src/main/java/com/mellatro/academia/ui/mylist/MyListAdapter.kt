/*
 * Shows a paginated list of favorites in a RecyclerView, driven by one flat list of typed rows
 * that supplies item count, view type and binding. initMyList replaces all rows, addMyList appends
 * a page, and removeMyList drops one row, falling back to an empty row when none are left. A
 * trailing loading row, once bound, posts its next page number to the load-more callback, whose
 * caller is expected to answer with addMyList. Taps reach the caller only through callbacks set
 * beforehand; unset callbacks make taps do nothing.
 */
package com.mellatro.academia.ui.mylist

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.isNotNullEmpty
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.Favorite
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.mylist.data.MyListRow
import com.mellatro.academia.ui.mylist.data.MyListRow.RowType.CONTENTS
import com.mellatro.academia.ui.mylist.data.MyListRow.RowType.EMPTY
import com.mellatro.academia.ui.mylist.data.MyListRow.RowType.GENERIC_ERROR
import com.mellatro.academia.ui.mylist.data.MyListRow.RowType.LOADING
import com.mellatro.academia.usecase.ImageFacade

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_mylist.*

import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

internal class MyListAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {
    override val kodein by kodein(context)

    private val imageFacade: ImageFacade by instance()

    private var favoriteCallback: ((item: Favorite) -> Unit)? = null
    private var loadMoreCallback: ((next: Int) -> Unit)? = null
    private var menuCallback: ((position: Int, item: Favorite) -> Unit)? = null

    /**
     * Single source for getItemCount, getItemViewType and onBindViewHolder; initMyList and
     * addMyList put the loading row last, which removeLoadingIfNeeded relies on.
     */
    private val rows: MutableList<MyListRow> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the RowType ordinal from getItemViewType, so RowType.of must map it back to
        // the same constant.
        return when (MyListRow.RowType.of(viewType)) {
            CONTENTS -> ContentsViewHolder(parent.inflate(R.layout.row_mylist))
            LOADING -> LoadingViewHolder(parent.inflate(R.layout.row_mylist_loading))
            EMPTY -> EmptyViewHolder(parent.inflate(R.layout.row_my_list_empty))
            GENERIC_ERROR -> GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = rows[position]

        when (item.type) {
            CONTENTS -> (holder as ContentsViewHolder).bind(position, item)
            LOADING -> (holder as LoadingViewHolder).bind(item)
            EMPTY -> (holder as EmptyViewHolder).bind()
            GENERIC_ERROR -> (holder as GenericErrorViewHolder).bind(item.genericErrorMessage)
        }
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    override fun getItemViewType(position: Int): Int {
        return rows[position].type.ordinal
    }

    fun setOnClickMyListCallback(callback: ((item: Favorite) -> Unit)) {
        this.favoriteCallback = callback
    }

    fun setOnClickMenuCallback(callback: ((position: Int, item: Favorite) -> Unit)) {
        this.menuCallback = callback
    }

    fun setOnLoadMoreCallback(callback: ((next: Int) -> Unit)) {
        this.loadMoreCallback = callback
    }

    /**
     * Replaces everything; null or empty models give a single EMPTY row. Example: 3 models with
     * next 2 give 3 CONTENTS rows plus LOADING(next = 2), 4 rows in all.
     */
    fun initMyList(list: Paginatable<Favorite>) {
        rows.clear()

        if (list.models.isNotNullEmpty()) {
            list.models?.forEach {
                rows.add(MyListRow(CONTENTS, favorite = it))
            }
        } else {
            addEmpty()
        }

        // A null or zero next means no further page, so no loading row is added.
        if ((list.next ?: 0) != 0) {
            rows.add(MyListRow(LOADING, next = list.next ?: 0))
        }

        notifyDataSetChanged()
    }

    fun addMyList(list: Paginatable<Favorite>) {
        // The loading row goes first so the new contents follow the existing items rather than the
        // spinner.
        removeLoadingIfNeeded()

        // Taken after the removal. Example: 10 contents plus loading shrink to 10; a page of 5
        // with a next page makes 16 rows, so the range inserted is (10, 6).
        val startPosition = rows.size

        // Unlike initMyList, a null or empty page adds no EMPTY row.
        list.models?.forEach {
            rows.add(MyListRow(CONTENTS, favorite = it))
        }

        if ((list.next ?: 0) != 0) {
            rows.add(MyListRow(LOADING, next = list.next ?: 0))
        }

        notifyItemRangeInserted(startPosition, rows.size - startPosition)
    }

    fun removeMyList(position: Int) {
        // Out-of-range positions, such as NO_POSITION, are ignored.
        if (position !in rows.indices) {
            return
        }

        rows.removeAt(position)

        // Removing the last row swaps in the EMPTY row with a full refresh instead of a single
        // removal.
        if (rows.isNullOrEmpty()) {
            addEmpty()
            notifyDataSetChanged()
        } else {
            notifyItemRemoved(position)
        }
    }

    fun showGenericError(message: String) {
        // Appended after whatever rows exist, including a loading row.
        rows.add(MyListRow(GENERIC_ERROR, genericErrorMessage = message))
        notifyDataSetChanged()
    }

    private fun addEmpty() {
        rows.add(MyListRow(EMPTY))
    }

    private fun removeLoadingIfNeeded() {
        if (rows.lastOrNull()?.type == LOADING) {
            rows.removeAt(rows.size - 1)
            // After the removal, rows.size equals the old last index.
            notifyItemRemoved(rows.size)
        }
    }

    private inner class ContentsViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(position: Int, row: MyListRow) {
            val item = row.favorite ?: return

            container.setOnNotTwiceClickListener {
                favoriteCallback?.invoke(item)
            }

            title.text = item.title

            // Recycled holders may have had the speaker hidden, so show() is needed in the
            // non-empty branch.
            if (item.realSpeakers.isEmpty()) {
                speaker.gone()
            } else {
                speaker.show()
                speaker.text = item.realSpeakers
            }

            // Reports the holder's current adapter position at click time.
            menuButton.setOnNotTwiceClickListener {
                // The bound position can go stale after notifyItemRemoved shifts rows without
                // rebinding, which would make removeMyList drop the wrong row.
                val currentPosition = adapterPosition
                if (currentPosition != RecyclerView.NO_POSITION) {
                    menuCallback?.invoke(currentPosition, item)
                }
            }

            thumbnail.load(imageFacade, item.thumbnailSmall, ImageFacade.AttributeData(R.drawable.bg_rect_image_placeholder))
        }
    }

    private inner class LoadingViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: MyListRow) {
            // Posting moves the callback out of the bind pass, so the caller can change the
            // adapter and notify it outside RecyclerView layout; each bind of a loading row makes
            // one request.
            Handler().post {
                if (row.next != 0) {
                    loadMoreCallback?.invoke(row.next)
                }
            }
        }
    }

    private inner class EmptyViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind() {
            // no process.
        }
    }
}
