/*
 * Builds the list for one video setting screen (playback quality, download quality or autoplay),
 * marks the stored choice with an icon and passes taps on to a callback set by the caller.
 * initList reads the current value through the injected KVSClient, rebuilds the rows after a
 * leading margin row and refreshes the whole list. Each row's type ordinal is its view type, so
 * onCreateViewHolder and onBindViewHolder group the row types the same way to pick matching
 * holders. The callback is read at click time, so it may be set before or after initList.
 */
package com.mellatro.academia.ui.settings.videoSetting

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.params.MovieSettingType
import com.mellatro.academia.params.VideoAutoPlaySettingType
import com.mellatro.academia.params.VideoQualityType
import com.mellatro.academia.ui.settings.videoSetting.data.MovieSettingDetailRow
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_video_autoplay_setting.*
import kotlinx.android.synthetic.main.row_video_detail_contents.*
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class VideoSettingDetailAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {
    /**
     * Resolved lazily from the context, so kvs is first looked up when initList runs.
     */
    override val kodein: Kodein by kodein(context)
    private val kvs : KVSClient by instance()

    private val rows: MutableList<MovieSettingDetailRow> = mutableListOf()
    /**
     * Stays null until setOnClickItemCallback is called; taps before that do nothing because of
     * the safe call.
     */
    private var itemCallback: ((MovieSettingDetailRow.RowType)->Unit)? = null

    /**
     * This grouping of row types into three layouts must match onBindViewHolder, whose casts
     * assume the holder class created here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder =
            when (MovieSettingDetailRow.RowType.of(viewType)) {
                MovieSettingDetailRow.RowType.MARGIN -> MarginViewHolder(parent.inflate(R.layout.row_setting_margin))
                MovieSettingDetailRow.RowType.MOVIE_QUALITY_AUTO,
                MovieSettingDetailRow.RowType.MOVIE_QUALITY_HIGH,
                MovieSettingDetailRow.RowType.MOVIE_QUALITY_LOW,
                MovieSettingDetailRow.RowType.MOVIE_QUALITY_SOUND_ONLY,
                MovieSettingDetailRow.RowType.DOWNLOAD_QUALITY_HIGH,
                MovieSettingDetailRow.RowType.DOWNLOAD_QUALITY_LOW -> SettingContentsViewHolder(parent.inflate(R.layout.row_video_detail_contents))
                MovieSettingDetailRow.RowType.VIDEO_AUTO_PLAY_ALWAYS,
                MovieSettingDetailRow.RowType.VIDEO_AUTO_PLAY_WIFI -> AutoPlaySettingContentsViewHolder(parent.inflate(R.layout.row_video_autoplay_setting))
            }

    /**
     * Casts the holder by row type; if a row type were grouped differently from
     * onCreateViewHolder, the cast would throw ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            MovieSettingDetailRow.RowType.MARGIN -> (holder as MarginViewHolder).bind()
            MovieSettingDetailRow.RowType.MOVIE_QUALITY_AUTO,
            MovieSettingDetailRow.RowType.MOVIE_QUALITY_HIGH,
            MovieSettingDetailRow.RowType.MOVIE_QUALITY_LOW,
            MovieSettingDetailRow.RowType.MOVIE_QUALITY_SOUND_ONLY,
            MovieSettingDetailRow.RowType.DOWNLOAD_QUALITY_HIGH,
            MovieSettingDetailRow.RowType.DOWNLOAD_QUALITY_LOW -> (holder as SettingContentsViewHolder).bind(row)
            MovieSettingDetailRow.RowType.VIDEO_AUTO_PLAY_ALWAYS,
            MovieSettingDetailRow.RowType.VIDEO_AUTO_PLAY_WIFI -> (holder as AutoPlaySettingContentsViewHolder).bind(row)
        }
    }

    // The view type is the ordinal of the row type, decoded again in onCreateViewHolder
    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal
    override fun getItemCount(): Int = rows.size

    fun setOnClickItemCallback(callback: (MovieSettingDetailRow.RowType) -> Unit) {
        this.itemCallback = callback
    }

    /**
     * Replaces every row and selects at most one, since each choice row compares the same stored
     * setting with a different constant; for example DOWNLOAD_QUALITY with a stored HIGH gives
     * MARGIN, DOWNLOAD_QUALITY_HIGH selected and DOWNLOAD_QUALITY_LOW unselected, so getItemCount
     * returns 3.
     */
    fun initList(type : Int) {
        rows.clear()
        rows.add(MovieSettingDetailRow(MovieSettingDetailRow.RowType.MARGIN))

        when (MovieSettingType.of(type)) {
            MovieSettingType.MOVIE_QUALITY -> {
                val setting = VideoQualityType.of(kvs.userDomestic.quality)
                // The DEFAULT quality value is shown as the auto row.
                rows.add(MovieSettingDetailRow(MovieSettingDetailRow.RowType.MOVIE_QUALITY_AUTO, setting == VideoQualityType.DEFAULT))
                rows.add(MovieSettingDetailRow(MovieSettingDetailRow.RowType.MOVIE_QUALITY_HIGH, setting == VideoQualityType.HIGH))
                rows.add(MovieSettingDetailRow(MovieSettingDetailRow.RowType.MOVIE_QUALITY_LOW, setting == VideoQualityType.LOW))
                rows.add(MovieSettingDetailRow(MovieSettingDetailRow.RowType.MOVIE_QUALITY_SOUND_ONLY, setting == VideoQualityType.SOUND))
            }
            MovieSettingType.DOWNLOAD_QUALITY -> {
                // Download quality is read as an integer and decoded by VideoQualityType.of, with
                // LOW's ordinal passed to the getter.
                val setting = VideoQualityType.of(kvs.userDomestic.getDownloadQuality(VideoQualityType.LOW.ordinal))
                rows.add(MovieSettingDetailRow(MovieSettingDetailRow.RowType.DOWNLOAD_QUALITY_HIGH, setting == VideoQualityType.HIGH))
                rows.add(MovieSettingDetailRow(MovieSettingDetailRow.RowType.DOWNLOAD_QUALITY_LOW, setting == VideoQualityType.LOW))
            }
            MovieSettingType.AUTO_PLAY -> {
                val setting = VideoAutoPlaySettingType.of(kvs.userDomestic.getVideoAutoPlaySetting(VideoAutoPlaySettingType.WIFI_ONLY.ordinal))
                // The Wi-Fi row is added before the always row, so it appears first in the
                // autoplay list.
                rows.add(MovieSettingDetailRow(MovieSettingDetailRow.RowType.VIDEO_AUTO_PLAY_WIFI, setting == VideoAutoPlaySettingType.WIFI_ONLY))
                rows.add(MovieSettingDetailRow(MovieSettingDetailRow.RowType.VIDEO_AUTO_PLAY_ALWAYS, setting == VideoAutoPlaySettingType.ALWAYS))
            }
        }

        // The whole list is rebuilt here, so the adapter refreshes every row rather than single
        // positions.
        notifyDataSetChanged()
    }

    /**
     * Only adds spacing at the top of the list and has no data to bind.
     */
    private inner class MarginViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind() {

        }
    }

    inner class SettingContentsViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: MovieSettingDetailRow) {
            // Text comes from the resource ids carried by the row type, so each type must define
            // both a title and a description.
            singleListTitle.text = context.getString(row.type.titleResId)
            singleListDescription.text = context.getString(row.type.descriptionResId)

            // The sound-only row is the last row of the playback quality list and the only row in
            // this layout whose divider is hidden.
            if (row.type == MovieSettingDetailRow.RowType.MOVIE_QUALITY_SOUND_ONLY) {
                singleListDivider.hide()
            } else  {
                singleListDivider.show()
            }

            // Shows the check icon only for the row that initList marked as matching the stored
            // setting.
            if (row.selected) {
                singleIcon.show()
            } else {
                singleIcon.hide()
            }

            // The listener is set again on every bind, so a recycled view reports the row type it
            // shows now and not the row it showed before.
            singleRoot.setOnNotTwiceClickListener {
                itemCallback?.invoke(row.type)
            }
        }
    }

    inner class AutoPlaySettingContentsViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: MovieSettingDetailRow) {
            autoPlayListTitle.text = context.getString(row.type.titleResId)

            // In this layout only the Wi-Fi row hides its divider; the always row keeps it.
            if (row.type == MovieSettingDetailRow.RowType.VIDEO_AUTO_PLAY_WIFI) {
                autoPlayListDivider.hide()
            } else {
                autoPlayListDivider.show()
            }

            if (row.selected) {
                autoPlayIcon.show()
            } else {
                autoPlayIcon.hide()
            }

            // Like the quality rows, this passes the row type to the caller, which decides how to
            // store the choice and whether to call initList again.
            autoPlayRoot.setOnNotTwiceClickListener {
                itemCallback?.invoke(row.type)
            }
        }
    }
}
