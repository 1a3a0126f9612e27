/*
 * Backs the home RecyclerView with a flat list of HomeRow entries, each shown by one view holder
 * chosen by its RowType. initHome, appendOwnList, initOfflineList and showGenericError change the
 * rows and then call notifyDataSetChanged, while refreshDownloadMovies edits rows in place and
 * notifies only the changed positions. The setters store the click callbacks, and each holder
 * receives the current values when it is bound. onViewRecycled detaches banner and professor
 * holders before their views are reused.
 */
package com.mellatro.academia.ui.home

import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.model.Banner
import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.Favorite
import com.mellatro.academia.model.Summary
import com.mellatro.academia.model.User
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.VideoSeriesStatus
import com.mellatro.academia.params.HomeReadMoreType
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.home.data.HomeRow
import com.mellatro.academia.ui.home.data.HomeRow.RowType

/**
 * Home rows: summary sections from initHome, the own lists appended after them, or the offline
 * list of downloaded series.
 */
class HomeAdapter(
    private val context: Context,
    private val fragmentManager: FragmentManager
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The single source of positions: getItemCount, getItemViewType and onBindViewHolder all index
     * this list, so every change to it must be followed by a notify call.
     */
    private val rows = ArrayList<HomeRow>()

    /**
     * Screen size in pixels, read from the default display on first access and never read again,
     * even if the size changes later.
     */
    private val displaySize: Point by lazy {
        Point(0, 0).also {
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(it)
        }
    }

    // region callbacks
    private var hiRecommendedCallback: ((VideoSeries) -> Unit)? = null
    /**
     * Each callback stays null until its setter runs, and bind passes the nullable value on to the
     * holder.
     */
    private var eventCallback: ((Event) -> Unit)? = null
    private var moocCallback: ((Long) -> Unit)? = null
    private var disableMoocCallback: ((DownloadVideoSeries) -> Unit)? = null
    private var viewingCallback: ((VideoSeries, Video) -> Unit)? = null
    private var videoSeriesCallback: ((VideoSeries) -> Unit)? = null
    private var professorCallback: ((User) -> Unit)? = null
    private var bannerCallback: ((Banner) -> Unit)? = null
    private var readMoreCallback: ((HomeReadMoreType) -> Unit)? = null
    private var featuredReadMoreCallback: ((Long) -> Unit)? = null
    private var retryCallback: (() -> Unit)? = null

    /**
     * Setters only store the lambda, so rows bound before a setter runs were bound with the
     * earlier value.
     */
    fun setOnClickHiReccomendedCallback(callback: (VideoSeries) -> Unit) { hiRecommendedCallback = callback }
    fun setOnClickEventCallback(callback: (Event) -> Unit) { eventCallback = callback }
    fun setOnClickMoocCallback(callback: (Long) -> Unit) { moocCallback = callback }
    fun setOnClickDisableMoocCallback(callback: (DownloadVideoSeries) -> Unit) { disableMoocCallback = callback }
    fun setOnClickViewingCallback(callback: (VideoSeries, Video) -> Unit) { viewingCallback = callback }
    fun setOnClickVideoSeriesCallback(callback: (VideoSeries) -> Unit) { videoSeriesCallback = callback }
    fun setOnClickProfessorCallback(callback: (User) -> Unit) { professorCallback = callback }
    fun setOnClickBannerCallback(callback: (Banner) -> Unit) { bannerCallback = callback }
    fun setOnClickReadMoreCallback(callback: (HomeReadMoreType) -> Unit) { readMoreCallback = callback }
    fun setOnClickFeaturedReadMoreCallback(callback: (Long) -> Unit) { featuredReadMoreCallback = callback }
    /**
     * Unlike the others, retryCallback is read when the refresh button is clicked, so setting it
     * takes effect without a rebind.
     */
    fun setOnClickRetryCallback(callback: () -> Unit) { retryCallback = callback }
    // endregion

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (RowType.of(viewType)) {
            // RowType.of turns the ordinal from getItemViewType back into a type. This when covers
            // every RowType, so a new type needs a holder here and a branch in onBindViewHolder.
            RowType.TOPIC -> TopicSeriesViewHolder(parent.inflate(R.layout.item_topic_series))
            RowType.EVENT -> EventViewHolder(parent.inflate(R.layout.row_home_event))
            RowType.BANNER -> BannerViewHolder(context, fragmentManager, parent.inflate(R.layout.row_home_banner))
            // These four types share one layout and one holder, which receives the whole row when
            // it is bound.
            RowType.FEATURED, RowType.TRENDING, RowType.PERSONALIZED, RowType.EVENT_VIDEO ->
                VideoSeriesViewHolder(context, parent.inflate(R.layout.row_home_video_series))
            RowType.RECOMMEND -> RecommendMoocViewHolder(parent.inflate(R.layout.row_home_recommend_mooc))
            // The same list holder serves favorites, downloads, viewings and offline rows.
            RowType.MOOCS, RowType.VIEWINGS, RowType.OFFLINE ->
                MoocListViewHolder(context, parent.inflate(R.layout.row_home_mooc_list))
            RowType.GENERIC_ERROR -> GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))
            RowType.OFFLINE_HEADER -> OfflineHeaderViewHolder(parent.inflate(R.layout.row_movie_offline))
            RowType.OFFLINE_FOOTER -> FooterViewHolder(parent.inflate(R.layout.row_footer))
            // The first professor holder built here triggers the lazy read of displaySize.
            RowType.PROFESSOR -> ProfessorViewHolder(context, displaySize, parent.inflate(R.layout.item_home_professor))
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts below hold only because the view type and this row both come from
        // rows[position]. If rows changed without a notify call, they could fail.
        val row = rows[position]
        when (row.type) {
            RowType.TOPIC -> (holder as TopicSeriesViewHolder).bind(row, hiRecommendedCallback)
            RowType.EVENT -> (holder as EventViewHolder).bind(row, eventCallback, readMoreCallback)
            RowType.BANNER -> (holder as BannerViewHolder).bind(row, bannerCallback)
            RowType.FEATURED, RowType.TRENDING, RowType.PERSONALIZED, RowType.EVENT_VIDEO ->
                (holder as VideoSeriesViewHolder).bind(row, videoSeriesCallback, readMoreCallback, featuredReadMoreCallback)
            RowType.RECOMMEND -> (holder as RecommendMoocViewHolder).bind(row, moocCallback, readMoreCallback)
            RowType.MOOCS, RowType.VIEWINGS, RowType.OFFLINE ->
                (holder as MoocListViewHolder).bind(row, moocCallback, disableMoocCallback, readMoreCallback, viewingCallback)
            RowType.GENERIC_ERROR -> (holder as GenericErrorViewHolder).bind(row.genericErrorMessage)
            RowType.OFFLINE_HEADER -> (holder as OfflineHeaderViewHolder).bind()
            // The footer has nothing to bind.
            RowType.OFFLINE_FOOTER -> Unit
            RowType.PROFESSOR -> (holder as ProfessorViewHolder).bind(row, professorCallback)
        }
    }

    /**
     * The as? casts give null for other holders, so only banner and professor holders are
     * detached.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? BannerViewHolder)?.detach()
        (holder as? ProfessorViewHolder)?.detach()
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int = rows.size

    /**
     * The view type is the RowType ordinal, mapped back with RowType.of in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

    /**
     * Replaces every row with the summary sections; sections with no items get no row.
     */
    fun initHome(summary: Summary, viewings: List<VideoSeries>) {
        // Also drops own-list and offline rows, so favorites and downloads stay hidden until
        // appendOwnList runs again.
        rows.clear()
        addIf(summary.topicSeries.isNotEmpty(), HomeRow(RowType.TOPIC, topicSeries = summary.topicSeries))
        addIf(summary.events.isNotEmpty(), HomeRow(RowType.EVENT, events = summary.events))
        addIf(summary.banners.isNotEmpty(), HomeRow(RowType.BANNER, banners = summary.banners))
        addIf(summary.professors.isNotEmpty(), HomeRow(RowType.PROFESSOR, professors = summary.professors))
        // VideoSeriesViewHolder shows the first category of a row, so each category gets its own.
        summary.featuredCategories.forEach {
            // Added one by one with no emptiness check on the row itself: three categories give
            // three FEATURED rows in their given order, and none give no row.
            rows.add(HomeRow(RowType.FEATURED, featuredCategories = listOf(it)))
        }
        addIf(summary.trendingSeries.isNotEmpty(), HomeRow(RowType.TRENDING, trendingSeries = summary.trendingSeries))
        addIf(summary.personalizedSeries.isNotEmpty(), HomeRow(RowType.PERSONALIZED, personalizedSeries = summary.personalizedSeries))
        addIf(summary.moocSeries.isNotEmpty(), HomeRow(RowType.RECOMMEND, moocSeries = summary.moocSeries))
        addIf(summary.eventSeries.isNotEmpty(), HomeRow(RowType.EVENT_VIDEO, eventSeries = summary.eventSeries))
        // appendOwnList later removes this VIEWINGS row and re-adds viewings after the favorites
        // row.
        addIf(viewings.isNotEmpty(), HomeRow(RowType.VIEWINGS, viewingSeries = viewings))
        notifyDataSetChanged()
    }

    /**
     * Replaces the own-list rows (my list, viewing, downloads) at the end of the list.
     */
    fun appendOwnList(
        favorites: List<Favorite>,
        viewings: List<VideoSeries>,
        downloads: List<DownloadVideoSeries>,
        statuses: List<VideoSeriesStatus>
    ) {
        // Removes every MOOCS row, whether it holds favorites or downloads, and every VIEWINGS
        // row, so repeated calls do not duplicate them. The new rows land after the summary rows
        // in the order favorites, viewings, downloads.
        rows.removeAll { it.type == RowType.MOOCS || it.type == RowType.VIEWINGS }
        addIf(favorites.isNotEmpty(), HomeRow(RowType.MOOCS, favorites = favorites))
        addIf(viewings.isNotEmpty(), HomeRow(RowType.VIEWINGS, viewingSeries = viewings))
        // Downloads also use the MOOCS type and differ from favorites only in which field is
        // filled. The copy into a new mutable list lets refreshDownloadMovies remove entries
        // without touching the caller's list.
        addIf(downloads.isNotEmpty(), HomeRow(RowType.MOOCS, downloadSeries = downloads.toMutableList(), statuses = statuses))
        notifyDataSetChanged()
    }

    /**
     * Header and footer are always added, so an empty download list shows just those two rows.
     */
    fun initOfflineList(series: List<DownloadVideoSeries>, statuses: List<VideoSeriesStatus>) {
        rows.clear()
        rows.add(HomeRow(RowType.OFFLINE_HEADER))
        addIf(series.isNotEmpty(), HomeRow(RowType.OFFLINE, downloadSeries = series.toMutableList(), statuses = statuses))
        rows.add(HomeRow(RowType.OFFLINE_FOOTER))
        notifyDataSetChanged()
    }

    /**
     * Drops the removed series from every row that lists downloads.
     */
    fun refreshDownloadMovies(seriesId: Long) {
        // removeAll returns true only when this row held the series. For example, removing id 7
        // from downloads [5, 7] leaves [5] and redraws that row, while rows without downloads are
        // not notified.
        rows.forEachIndexed { index, row ->
            if (row.downloadSeries.removeAll { it.seriesId == seriesId }) notifyItemChanged(index)
        }
    }

    fun showGenericError(message: String) {
        // Replaces all content with one error row, so a later init call is needed to show content
        // again.
        rows.clear()
        rows.add(HomeRow(RowType.GENERIC_ERROR, genericErrorMessage = message))
        notifyDataSetChanged()
    }

    private fun addIf(condition: Boolean, row: HomeRow) {
        if (condition) rows.add(row)
    }

    /**
     * Inner, so the click handler can reach the adapter's retryCallback.
     */
    inner class OfflineHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {
            itemView.findViewById<View>(R.id.refreshButton).setOnNotTwiceClickListener { retryCallback?.invoke() }
        }
    }

    /**
     * Holds the footer layout only; nothing is bound to it.
     */
    class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
