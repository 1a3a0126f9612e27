/*
 * Builds one scrolling list for a video detail screen out of typed rows: a related-series block, a
 * comment sort header, comment rows with a paging loading row, and empty, error and offline rows.
 * The mutable rows list is the only data source. getItemViewType reports each row's type ordinal,
 * onCreateViewHolder turns it back into a holder, and onBindViewHolder dispatches by the same
 * type. As a sticky-header listener, the adapter finds the header above any position by scanning
 * backwards and reports through a callback which kind of header is pinned. initList clears and
 * rebuilds the rows, later comment pages arrive through addComments, and a bound loading row asks
 * the host for the next page.
 */
package com.mellatro.academia.ui.videodetail

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kodmap.library.kmrecyclerviewstickyheader.KmStickyListener
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.getColorCompat
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.loadCircle
import com.mellatro.academia.extension.formatElapsed
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.toNum
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.extension.visible
import com.mellatro.academia.model.Comment
import com.mellatro.academia.model.Reaction
import com.mellatro.academia.model.User
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.common.widget.CustomScrollToTopLayoutManager
import com.mellatro.academia.ui.common.widget.GridItemDividerDecoration
import com.mellatro.academia.ui.common.widget.WrapContentGridLayoutManager
import com.mellatro.academia.ui.pool.ViewPool
import com.mellatro.academia.ui.videodetail.data.MovieDetailRow
import com.mellatro.academia.ui.videodetail.data.MovieDetailRow.RowType
import com.mellatro.academia.ui.videoserieslist.VideoSeriesListAdapter
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.device.DeviceInfo
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_mooc_player_comment.*
import kotlinx.android.synthetic.main.row_movie_offline.*
import kotlinx.android.synthetic.main.row_related_series_parent.*
import kotlinx.android.synthetic.main.row_video_detail_header.*
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.instance

/**
 * The context passed in must implement KodeinAware, because the kodein property casts it directly
 * and the injected dependencies below are resolved from that container.
 */
class VideoDetailAdapter(
    private val context: Context,
    private val layoutManager: CustomScrollToTopLayoutManager
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware,
    KmStickyListener {

    companion object {
        private const val SPAN_SIZE = 2
    }

    override val kodein: Kodein = (context as KodeinAware).kodein
    private val viewPool: ViewPool by instance()
    private val rows: MutableList<MovieDetailRow> = mutableListOf()
    private val imageFacade: ImageFacade by instance()
    private val device: DeviceInfo by instance()
    // Callbacks
    private var seriesCallback: ((VideoSeries) -> Unit)? = null
    /**
     * Called from bindHeaderData every time the pinned header is filled: true when the pinned
     * header is the comment sort header, false when it is the related-series header.
     */
    private var dummySortHeaderCallback: ((Boolean) -> Unit)? = null
    private var sortClick: ((View) -> Unit)? = null
    private var userClick: ((User, View) -> Unit)? = null
    private var menuClick: ((Comment) -> Unit)? = null
    private var reactionClick: ((Long, Reaction) -> Unit)? = null
    private var loadMoreCallback: ((Int) -> Unit)? = null
    private var retryCallback: (() -> Unit)? = null

    /**
     * Index of the most recently appended sort header, set by addSortHeader. It stays 0, or keeps
     * its old value, when no comment page with a non-null model list has been added.
     */
    private var sortHeaderPos: Int = 0

    /**
     * The pinned header reuses the same layout as the header rows inside the list, so
     * bindHeaderData can look up the same view ids.
     */
    override fun getHeaderLayout(headerPosition: Int?): Int = R.layout.row_video_detail_header

    /**
     * Walks back from itemPosition down to 1 and returns the first header index found; row 0 is
     * never tested and is simply the fallback. Example: rows [HEADER, RELATED, HEADER, COMMENT,
     * COMMENT] and item 4 test 4, 3 and 2, and return 2.
     */
    override fun getHeaderPositionForItem(itemPosition: Int?): Int {
        for (i in itemPosition!! downTo 1) {
            if (isHeader(i)) return i
        }
        return 0
    }

    override fun isHeader(itemPosition: Int?): Boolean {
        return rows[itemPosition!!].type == MovieDetailRow.RowType.HEADER
    }

    /**
     * viewType is the ordinal produced by getItemViewType, and RowType.of maps it back. The when
     * covers every RowType, so a new row type needs a branch here and in onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (MovieDetailRow.RowType.of(viewType)) {
            RowType.MARGIN -> MarginViewHolder(parent.inflate(R.layout.row_movie_detail_margin))
            RowType.HEADER ->
                MovieDetailHeaderViewHolder(parent.inflate(R.layout.row_video_detail_header))
            RowType.RELATED ->
                RelatedSeriesParentViewHolder(parent.inflate(R.layout.row_related_series_parent))
            RowType.COMMENT -> VideoCommentViewHolder(parent.inflate(R.layout.row_mooc_player_comment))
            RowType.LOADING -> LoadingViewHolder(parent.inflate(R.layout.row_more_loading))

            RowType.EMPTY -> EmptyViewHolder(parent.inflate(R.layout.row_comment_empty))
            RowType.GENERIC_ERROR -> GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))
            RowType.OFFLINE -> OfflineViewHolder(parent.inflate(R.layout.row_movie_offline))
        }

    /**
     * The casts hold because each holder was created for the same type that getItemViewType
     * reported for this row.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            RowType.MARGIN -> (holder as MarginViewHolder).bind()
            RowType.HEADER -> (holder as MovieDetailHeaderViewHolder).bind(row)
            RowType.RELATED -> (holder as RelatedSeriesParentViewHolder).bind(row)
            RowType.COMMENT -> (holder as VideoCommentViewHolder).bind(row)
            RowType.LOADING -> (holder as LoadingViewHolder).bind(row)
            RowType.EMPTY -> (holder as EmptyViewHolder).bind()
            RowType.GENERIC_ERROR ->
                (holder as GenericErrorViewHolder).bind(row.genericErrorMessage)
            RowType.OFFLINE -> (holder as OfflineViewHolder).bind()
        }
    }

    /**
     * The enum ordinal doubles as the view type, so reordering RowType changes every view type
     * value together.
     */
    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

    override fun getItemCount(): Int = rows.size

    /**
     * The sticky-header library calls this to fill the pinned header view. The title and sort icon
     * are reset from the row's isRelatedVideoHeader flag, and then the host is told through
     * dummySortHeaderCallback whether a sort header is pinned.
     */
    override fun bindHeaderData(header: View?, headerPosition: Int?) {
        header?.let { head ->
            headerPosition?.let { position ->
                val row = rows[position]
                val headerTitle = head.findViewById<TextView>(R.id.headerTitle)
                val sortIcon = head.findViewById<ImageView>(R.id.sortIcon)
                val dummyHeaderType =
                    if (row.isRelatedVideoHeader) { // Screen has used RelatedVideoList
                        headerTitle.text = context.getText(R.string.relatedHeaderTitle)
                        sortIcon.hide()
                        HeaderType.RELATED
                    } else { // Screen has used Comments
                        headerTitle.text = context.getText(R.string.sortHeaderTitle)
                        sortIcon.show()
                        HeaderType.SORT
                    }
                // Converts the header kind into the Boolean the host callback expects.
                when (dummyHeaderType) {
                    HeaderType.RELATED -> {
                        dummySortHeaderCallback?.invoke(false)
                    }
                    HeaderType.SORT -> {
                        dummySortHeaderCallback?.invoke(true)
                    }
                }
            }
        }
    }

    fun setOnClickSeriesCallback(callback: (VideoSeries) -> Unit) {
        seriesCallback = callback
    }

    fun setDummySortHeaderCallback(callback: ((Boolean) -> Unit)) {
        dummySortHeaderCallback = callback
    }

    fun setSortClickCallback(callback: (View) -> Unit) {
        sortClick = callback
    }

    fun setUserClickCallback(callback: ((User, View) -> Unit)) {
        userClick = callback
    }

    fun setMenuClickCallback(callback: ((Comment) -> Unit)) {
        menuClick = callback
    }

    fun setReactionClickCallback(callback: ((Long, Reaction) -> Unit)) {
        reactionClick = callback
    }

    fun setOnLoadMoreCallback(callback: ((Int) -> Unit)) {
        loadMoreCallback = callback
    }

    fun setOnClickRetryCallback(callback: (() -> Unit)) {
        retryCallback = callback
    }

    /**
     * Scroll to comment section of RecyclerView
     * @param recyclerView a [RecyclerView] of this Adapter
     */
    fun scrollToCommentSection(recyclerView: RecyclerView) {
        // Scrolls to sortHeaderPos, which points at the header added by the last addComments call
        // that had needSortHeader set.
        layoutManager.smoothScrollToPosition(
            recyclerView, null, sortHeaderPos
        )
    }

    /**
     * Clears all rows. An EMPTY row is added only when both the related models and the comment
     * models are null or empty. Otherwise a related header and one RELATED row holding the whole
     * paging object are added when related models exist. Example: no related models and an empty
     * but non-null comment list give [EMPTY, HEADER], because addComments still appends the sort
     * header.
     */
    fun initList(initialData: Pair<Paginatable<VideoSeries>, Paginatable<Comment>>) {
        rows.clear()
        val relatedData = initialData.first
        val relatedSeries = relatedData.models
        if (relatedSeries.isNullOrEmpty() && initialData.second.models.isNullOrEmpty()) {
            addEmpty()
        } else {
            if (relatedSeries?.isNotEmpty() == true) {
                // Related Header
                rows.add(
                    MovieDetailRow(RowType.HEADER, isRelatedVideoHeader = true)
                )
                // Related Series
                rows.add(
                    MovieDetailRow(RowType.RELATED, series = relatedData)
                )
            }
        }
        // The comment section always follows the related block. The sort header is requested here
        // only, and it is appended only when the comment models are non-null.
        addComments(initialData.second, true)
        // Refreshes everything, which also covers the sort header that addComments appends outside
        // its own inserted range.
        this.notifyDataSetChanged()
    }

    /**
     * A page with null models changes nothing and sends no notification. A null next counts as 0,
     * which means no loading row. An existing loading row is removed first, and then the comments
     * and an optional new loading row are announced as one inserted range. Example: 5 rows with
     * the loading row at 4 and a page of 10 comments with next 2 give a removal at 4 and then
     * notifyItemRangeInserted(4, 11).
     */
    fun addComments(pagingData: Paginatable<Comment>, needSortHeader: Boolean = false) {
        val comments = pagingData.models?.toList()
        val next = pagingData.next ?: 0
        if (comments != null) {
            if (needSortHeader) {
                addSortHeader()
            }
            removeLoadingIfNeeded()
            val pos = rows.size
            comments.forEach { comment ->
                rows.add(
                    MovieDetailRow(
                        type = RowType.COMMENT,
                        comment = comment
                    )
                )
            }
            if (next != 0) {
                rows.add(
                    MovieDetailRow(
                        type = RowType.LOADING,
                        next = next
                    )
                )
            }
            notifyItemRangeInserted(pos, rows.size - pos)
        }
    }

    /**
     * Appends the offline row at the end and refreshes the whole list, because rows may have been
     * inserted around it.
     */
    fun addOffline() {
        rows.add(MovieDetailRow(RowType.OFFLINE))
        // Update all items position
        this.notifyDataSetChanged()
    }

    /**
     * Removes every offline row, so repeated addOffline calls are all undone together.
     */
    fun removeOffline() {
        rows.removeAll { it.type == RowType.OFFLINE }
        this.notifyDataSetChanged()
    }

    private fun addSortHeader() {
        rows.add(
            MovieDetailRow(RowType.HEADER)
        )
        // The header was just appended, so its index is the last one.
        sortHeaderPos = rows.size - 1
    }

    private fun addEmpty() {
        rows.add(MovieDetailRow(RowType.EMPTY))
    }

    /**
     * Increment or decrement a reaction of the comment.
     * @param commentId Comment ID
     * @param symbol Reaction symbol
     * @param increment True is INCREMENT. False is DECREMENT
     */
    fun manipulateCommentReaction(commentId: Long, symbol: String, increment: Boolean) {
        // Every row whose comment id, converted with toNum, equals commentId is checked. Only the
        // first reaction with a matching symbol is replaced through update with its inc or dec
        // value. A row is redrawn only when such a reaction exists.
        rows.forEachIndexed { i, row ->
            if (row.comment?.id.toNum() == commentId) {
                val reaction = row.comment?.reactions?.firstOrNull { it.symbol == symbol }
                if (reaction != null) {
                    row.comment = if (increment)
                        row.comment?.update(reaction.inc()) else row.comment?.update(reaction.dec())
                    notifyItemChanged(i)
                }
            }
        }
    }

    /**
     * Finds the first loading row wherever it is, removes it, and notifies the removal at that
     * index. When there is no loading row, nothing happens.
     */
    fun removeLoadingIfNeeded() {
        rows.indexOfFirst { it.type == RowType.LOADING }.takeIf { it >= 0 }?.let { index ->
            // This removes the loading row that was found, wherever it sits in the list.
            rows.removeAt(index)
            this.notifyItemRemoved(index)
        }
    }

    /**
     * Appends an error row after the existing rows without removing them, then refreshes the whole
     * list.
     */
    fun showGenericError(message: String) {
        rows.add(
            MovieDetailRow(
                type = RowType.GENERIC_ERROR,
                genericErrorMessage = message
            )
        )
        this.notifyDataSetChanged()
    }

    inner class MovieDetailHeaderViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * Only the sort header gets a click listener on its icon. On the related header the icon
         * is hidden, so a listener left from an earlier bind of this recycled holder cannot be
         * reached.
         */
        fun bind(row: MovieDetailRow) {
            if (row.isRelatedVideoHeader) {
                headerTitle.text = context.getText(R.string.relatedHeaderTitle)
                sortIcon.hide()
            } else {
                headerTitle.text = context.getText(R.string.sortHeaderTitle)
                sortIcon.show()
                sortIcon.setOnNotTwiceClickListener { sortClick?.invoke(it) }
            }
        }
    }

    inner class RelatedSeriesParentViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: MovieDetailRow) {
            relatedList.apply {
                // The divider is set up only once per view. Adding the decoration on every bind
                // would stack dividers on a recycled holder. The child adapter and the layout
                // manager, however, are replaced on every bind.
                if (adapter == null) {
                    addItemDecoration(GridItemDividerDecoration(context))
                }
                adapter = VideoSeriesListAdapter(context).also { adapter ->
                    adapter.setSeriesClickCallback { seriesCallback?.invoke(it) }
                    adapter.addMovieSeries(row.series)
                }
                // The nested list takes its recycled view pool from the shared ViewPool, so child
                // views can be reused across nested lists.
                setRecycledViewPool(viewPool.provideVideoList())
                overScrollMode = View.OVER_SCROLL_NEVER
                // A new grid layout manager with two spans is installed on every bind, together
                // with the new child adapter above.
                layoutManager = WrapContentGridLayoutManager(context, SPAN_SIZE).apply {
                    // When the nested list is detached, its children go back to the shared pool
                    // instead of staying attached to this layout manager.
                    setRecycleChildrenOnDetach(true)
                    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            // This reads the nested list's current adapter when it is called. A
                            // loading item spans both columns, and every other item takes one.
                            // Example: if position 6 is the loading item, it gets span 2 and sits
                            // alone on its row.
                            return if ((adapter as? VideoSeriesListAdapter)?.isLoadingItemPosition(position) == true) {
                                SPAN_SIZE
                            } else {
                                1
                            }
                        }
                    }
                }
            }
        }
    }

    inner class VideoCommentViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: MovieDetailRow) {
            // Only the first reaction counts as the like. isAlreadyLike is 1 when reacted is true
            // and 0 otherwise, and it drives both the like icon's image level and the count
            // colour. Example: a first reaction with reacted true and count 3 gives image level 1,
            // the text "3" and the active colour.
            row.comment?.let { comment ->
                // Likes
                val reaction = comment.reactions?.getOrNull(0)
                val isAlreadyLike = reaction?.let { if (it.reacted == true) 1 else 0 } ?: 0
                val repNum = reaction?.count ?: 0
                val user = comment.user
                if (user != null) {
                    val isProfessor = user.professor ?: false
                    val isProPicker = user.proPicker ?: false
                    // Only professor icons get padding, 2 converted through toPixel for this
                    // device. Every other user gets 0.
                    val proIconPadding = if (isProfessor) { 2.toPixel(device) } else 0
                    // The professor flag wins over the pro-picker flag when both are set.
                    when {
                        isProfessor -> {
                            proIcon.show()
                            proIcon.setImageResource(R.drawable.ic_professor)
                        }
                        isProPicker -> {
                            proIcon.show()
                            proIcon.setImageResource(R.drawable.ic_pro)
                        }
                        else -> proIcon.gone()
                    }
                    userIcon.loadCircle(
                        imageFacade,
                        user.displayIcon,
                        if (isProfessor || isProPicker) ImageFacade.AttributeData.ofProfessor() else ImageFacade.AttributeData.ofUser()
                    )
                    userIcon.setPadding(
                        proIconPadding, proIconPadding, proIconPadding, proIconPadding
                    )
                    userIcon.setOnNotTwiceClickListener {
                        userClick?.invoke(user, userIcon)
                    }
                    userName.text = user.displayName
                    post.visible(user.displayTitle.isNullOrEmpty().not())
                    post.text = user.displayTitle
                } else {
                    // Holders are recycled, so every user-dependent view is cleared here.
                    // Otherwise a comment with no user would show the previous comment's user.
                    proIcon.gone()
                    userIcon.setImageDrawable(null)
                    userIcon.setPadding(0, 0, 0, 0)
                    userIcon.setOnClickListener(null)
                    userName.text = null
                    post.gone()
                    post.text = null
                }
                createdAt.text = comment.commentedAt?.formatElapsed(context)
                contentsText.text = comment.message
                likeIcon.setImageLevel(isAlreadyLike)
                // The click sends the same first reaction whose state is shown on this row.
                likeIcon.setOnNotTwiceClickListener {
                    // The click does nothing when the comment has no id or no reactions.
                    val id = comment.id ?: return@setOnNotTwiceClickListener
                    val firstReaction = comment.reactions?.firstOrNull() ?: return@setOnNotTwiceClickListener
                    reactionClick?.invoke(id, firstReaction)
                }
                commentMenu.setOnNotTwiceClickListener {
                    // Clicked menu icon
                    menuClick?.invoke(comment)
                }
                likeCount.text = repNum.toString()
                if (isAlreadyLike == 1) likeCount.setTextColor(context.getColorCompat(R.color.acLikeActive))
                else likeCount.setTextColor(context.getColorCompat(R.color.acTextColorSub))
            }
        }
    }

    inner class LoadingViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: MovieDetailRow) {
            // Handler() uses the looper of the binding thread. Posting delays the load-more
            // callback until after this bind, so a callback that adds rows does not change the
            // adapter in the middle of the layout pass.
            Handler().post {
                // A loading row is created only with a non-zero next. This check also blocks the
                // callback for any row that has next 0.
                if (row.next != 0) loadMoreCallback?.invoke(row.next)
            }
        }
    }

    private inner class MarginViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind() {
            /* no-op */
        }
    }

    private inner class EmptyViewHolder(
        override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind() {
            /* no-op */
        }
    }

    inner class OfflineViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind() {
            // Tapping the shadow view hides it, and it stays hidden until the holder is bound into
            // a layout where it is visible again.
            shadow.setOnNotTwiceClickListener {
                if (it.visibility == View.VISIBLE) {
                    it.gone()
                }
            }
            // The retry callback is set through setOnClickRetryCallback. If it was never set, the
            // refresh button does nothing.
            refreshButton.setOnNotTwiceClickListener {
                retryCallback?.invoke()
            }
        }
    }

    /**
     * Used only inside bindHeaderData, to choose the Boolean passed to dummySortHeaderCallback.
     */
    internal enum class HeaderType { RELATED, SORT }
}
