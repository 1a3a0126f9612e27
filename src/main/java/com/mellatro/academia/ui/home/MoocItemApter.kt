/*
 * Shows one of three home-screen lists (items being viewed, favorites or downloads) in a
 * RecyclerView, with every row using the same row_home_mooc_item layout. Each init method replaces
 * the whole backing list with rows of a single type and redraws. getItemViewType passes the row
 * type's ordinal, which onCreateViewHolder maps back through RowType.of. onBindViewHolder hands
 * each row to the bind method for its type, which fills the shared views and sets a click listener
 * that calls the callback the host registered, or does nothing if that callback is still null.
 */
package com.mellatro.academia.ui.home

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.visible
import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.model.Favorite
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.ui.home.data.HomeMoocRow
import com.mellatro.academia.usecase.ImageFacade
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_home_mooc_item.*
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class MoocItemApter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {
    override val kodein by kodein(context)
    /**
     * Resolved lazily from the Kodein container of the given context and used for the thumbnail
     * loads of viewing and favorite rows.
     */
    private val imageFacade: ImageFacade by instance()
    /**
     * Backing list for every row. clean and the init methods replace it wholesale and never edit
     * it by position.
     */
    private val rows = ArrayList<HomeMoocRow>()

    private var contentsCallback: ((contentsId: Long) -> Unit)? = null
    private var disableContentsCallback: ((video: DownloadVideoSeries) -> Unit)? = null
    private var viewingCallback: ((series: VideoSeries, lastMovie: Video) -> Unit)? = null

    /**
     * All three types inflate the same layout, so a holder made for one type can bind any row, but
     * the when must still cover every RowType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (HomeMoocRow.RowType.of(viewType)) {
            HomeMoocRow.RowType.VIEWING -> ContentsViewHolder(parent.inflate(R.layout.row_home_mooc_item))
            HomeMoocRow.RowType.MYLIST -> ContentsViewHolder(parent.inflate(R.layout.row_home_mooc_item))
            HomeMoocRow.RowType.DOWNLOADS -> ContentsViewHolder(parent.inflate(R.layout.row_home_mooc_item))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            HomeMoocRow.RowType.VIEWING -> {
                (holder as ContentsViewHolder).bindViewing(row)
            }
            HomeMoocRow.RowType.MYLIST -> {
                (holder as ContentsViewHolder).bindMyList(row)
            }
            HomeMoocRow.RowType.DOWNLOADS -> {
                (holder as ContentsViewHolder).bindDownloads(row)
            }
        }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * The view type is the enum ordinal, so reordering RowType changes these numbers, and
     * RowType.of must decode the same value.
     */
    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

    fun setOnClickContentsCallback(callback: (contentsId: Long) -> Unit) {
        contentsCallback = callback
    }

    fun setOnClickDisableContentsCallback(callback: (video: DownloadVideoSeries) -> Unit) {
        disableContentsCallback = callback
    }

    fun setOnClickViewingCallback(callback: (series: VideoSeries, lastMovie: Video) -> Unit) {
        viewingCallback = callback
    }

    fun clean() {
        rows.clear()
        notifyDataSetChanged()
    }

    /**
     * Example: two favorites give itemCount 2, with both rows MYLIST. An empty list leaves the
     * adapter empty, just as clean does.
     */
    fun initMyList(list: List<Favorite>) {
        rows.clear()
        for (f in list) {
            rows.add(HomeMoocRow(type = HomeMoocRow.RowType.MYLIST, favorite = f))
        }
        notifyDataSetChanged()
    }

    fun initViewing(list: List<VideoSeries>) {
        rows.clear()
        for (r in list) {
            rows.add(HomeMoocRow(type = HomeMoocRow.RowType.VIEWING, viewing = r))
        }
        notifyDataSetChanged()
    }

    fun initDownloads(list: List<DownloadVideoSeries>) {
        rows.clear()
        for (r in list) {
            rows.add(HomeMoocRow(type = HomeMoocRow.RowType.DOWNLOADS, download = r))
        }
        notifyDataSetChanged()
    }

    inner class ContentsViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindMyList(row: HomeMoocRow) {
            // A MYLIST row without a favorite binds nothing and gets no new click listener.
            val item = row.favorite ?: return
            thumbnail.load(imageFacade, item.thumbnailSmall, ImageFacade.AttributeData(R.drawable.bg_rect_image_placeholder))
            title.text = item.title

            if (item.realSpeakers.isNotEmpty()) {
                speaker.show()
                speaker.text = item.realSpeakers
            } else {
                speaker.gone()
            }
            // Favorites carry no playback progress, so the bar is hidden, as it also is for
            // downloads.
            movieProgress.gone()
            moocContainer.setOnNotTwiceClickListener {
                // Favorites open by contentId, while downloads pass seriesId to this same
                // callback.
                contentsCallback?.invoke(item.contentId)
            }
        }

        fun bindViewing(row: HomeMoocRow) {
            row.viewing?.let { item ->
                title.text = item.title
                val latest = item.latestMovie
                thumbnail.load(imageFacade, latest.thumbnailImageUrl, ImageFacade.AttributeData(R.drawable.bg_rect_image_placeholder))
                // The latest video's progress is passed to the bar as a Float.
                movieProgress.setProgress(latest.progress.toFloat())
                speaker.text = item.allSpeakersStr
                moocContainer.setOnNotTwiceClickListener {
                    viewingCallback?.invoke(item, latest)
                }
            }
        }

        fun bindDownloads(row: HomeMoocRow) {
            row.download?.let { item ->
                val hasAuthority = item.hasAuthority()
                // The expire marker shows only when authority is missing.
                expire.visible(!hasAuthority)

                title.text = item.title
                // Download thumbnails come from an in-memory bitmap rather than through
                // imageFacade.
                thumbnail.setImageBitmap(item.thumbnail)
                speaker.text = item.professors
                moocContainer.setOnNotTwiceClickListener {
                    // With authority, a click passes seriesId to contentsCallback. Without it, the
                    // whole DownloadVideoSeries goes to disableContentsCallback.
                    if (hasAuthority) {
                        contentsCallback?.invoke(item.seriesId)
                    } else {
                        disableContentsCallback?.invoke(item)
                    }
                }
                movieProgress.gone()
            }
        }
    }
}
