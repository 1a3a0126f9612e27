/*
 * Shows the video settings as a RecyclerView list. initList fills a fixed sequence of rows: a
 * margin, three menu rows and one network switch row. getItemViewType returns each row type's
 * ordinal, and onCreateViewHolder maps it back through RowType.of to choose a layout and holder.
 * onBindViewHolder then casts the holder to the matching class. Menu rows read their current
 * values from kvs.userDomestic at bind time and pass taps to the callback, while the network row
 * writes the switch state straight back to kvs. The list is empty until initList is called.
 */
package com.mellatro.academia.ui.settings.videoSetting

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.params.NetworkSettingType
import com.mellatro.academia.params.VideoAutoPlaySettingType
import com.mellatro.academia.params.VideoQualityType
import com.mellatro.academia.ui.settings.videoSetting.data.MovieSettingRow
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_setting_auto_play.view.*
import kotlinx.android.synthetic.main.row_video_setting_menu.view.*
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class VideoSettingAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {

    override val kodein: Kodein by kodein(context)
    private val kvs: KVSClient by instance()

    /**
     * Stays null until setOnClickItemCallback is called, so the safe call drops any tap made
     * before then.
     */
    private var itemCallback: ((item: MovieSettingRow.RowType) -> Unit)? = null

    private val rows: MutableList<MovieSettingRow> = ArrayList()

    private val context = context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the ordinal returned by getItemViewType, so RowType.of must map each ordinal
        // back to the same constant.
        return when (MovieSettingRow.RowType.of(viewType)) {
            MovieSettingRow.RowType.MARGIN -> MarginViewHolder(parent.inflate(R.layout.row_setting_margin))
            MovieSettingRow.RowType.QUALITY, MovieSettingRow.RowType.DOWNLOAD_QUALITY, MovieSettingRow.RowType.VIDEO_AUTOPLAY -> SettingContentsViewHolder(
                parent.inflate(R.layout.row_video_setting_menu)
            )
            MovieSettingRow.RowType.DOWNLOAD_NETWORK -> NetworkSettingViewHolder(
                parent.inflate(R.layout.row_setting_auto_play)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        rows[position].apply {
            when (type) {
                MovieSettingRow.RowType.MARGIN -> (holder as MarginViewHolder).bind()
                // Each cast must match the holder chosen in onCreateViewHolder. QUALITY,
                // DOWNLOAD_QUALITY and VIDEO_AUTOPLAY share one holder class.
                MovieSettingRow.RowType.QUALITY, MovieSettingRow.RowType.DOWNLOAD_QUALITY, MovieSettingRow.RowType.VIDEO_AUTOPLAY -> (holder as SettingContentsViewHolder).bind(this)
                MovieSettingRow.RowType.DOWNLOAD_NETWORK -> (holder as NetworkSettingViewHolder).bind(this)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return rows[position].type.ordinal
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    fun setOnClickItemCallback(callback: (item: MovieSettingRow.RowType) -> Unit) {
        this.itemCallback = callback
    }

    /**
     * Clears rows before adding, so calling this again gives the same five rows rather than
     * duplicates.
     */
    fun initList() {
        rows.clear()
        rows.add(MovieSettingRow(MovieSettingRow.RowType.MARGIN))

        rows.add(MovieSettingRow(MovieSettingRow.RowType.QUALITY))
        rows.add(MovieSettingRow(MovieSettingRow.RowType.DOWNLOAD_QUALITY))
        rows.add(MovieSettingRow(MovieSettingRow.RowType.VIDEO_AUTOPLAY))
        // The second argument is true only when the stored networkSetting maps to DEFAULT.
        // NetworkSettingViewHolder shows the negation of this flag as the switch state.
        rows.add(MovieSettingRow(MovieSettingRow.RowType.DOWNLOAD_NETWORK,
            NetworkSettingType.of(kvs.userDomestic.networkSetting) == NetworkSettingType.DEFAULT))
        // A full refresh is used because every row's displayed value may have changed.
        notifyDataSetChanged()
    }

    inner class SettingContentsViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(movie: MovieSettingRow) {

            containerView.title.text = context.getString(movie.type.titleResId)

            // The listener captures this row's type, and binding again replaces it, so a recycled
            // view reports its current row.
            containerView.contentsContainer.setOnNotTwiceClickListener {
                itemCallback?.invoke(movie.type)
            }

            // Current values are read from kvs on each bind rather than stored in the row. A
            // changed setting appears the next time the row is bound.
            when (movie.type) {
                MovieSettingRow.RowType.QUALITY -> containerView.current.text =
                    context.getText(VideoQualityType.of(kvs.userDomestic.quality).titleResId)
                MovieSettingRow.RowType.DOWNLOAD_QUALITY -> containerView.current.text =
                    context.getText(VideoQualityType.of(kvs.userDomestic.getDownloadQuality(VideoQualityType.LOW.ordinal)).titleResId)
                MovieSettingRow.RowType.VIDEO_AUTOPLAY -> containerView.current.text =
                    context.getText(VideoAutoPlaySettingType.of(kvs.userDomestic.getVideoAutoPlaySetting(VideoAutoPlaySettingType.WIFI_ONLY.ordinal)).titleResId)
                else -> { /* no-op */ }
            }
        }
    }

    inner class NetworkSettingViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(movie: MovieSettingRow) {
            containerView.autoPlayTitle.text = context.getText(R.string.network_setting_any_description)
            // The old listener is removed before isChecked is set. Otherwise setting isChecked on
            // a recycled view would fire the previous listener and write to kvs.
            containerView.autoPlaySwitch.setOnCheckedChangeListener(null)
            containerView.autoPlaySwitch.isChecked = !movie.wifiOnly

            // A checked switch stores the ANY ordinal and an unchecked switch stores DEFAULT. The
            // inverse of the flag read in initList.
            containerView.autoPlaySwitch.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    kvs.userDomestic.networkSetting = NetworkSettingType.ANY.ordinal
                } else {
                    kvs.userDomestic.networkSetting = NetworkSettingType.DEFAULT.ordinal
                }
            }
        }
    }

    /**
     * bind does nothing because this row only adds spacing from its layout.
     */
    private inner class MarginViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind() {
            // NOP
        }
    }
}
