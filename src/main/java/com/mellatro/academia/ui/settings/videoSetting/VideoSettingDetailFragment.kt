/*
 * Shows the choices for one video setting and saves the row the user taps. The setting kind comes
 * in as an int argument from create and is kept in a Pikkel state property across recreation. That
 * kind picks both the toolbar title and the rows VideoSettingDetailAdapter builds. A tap is
 * checked against the row types of the current kind, turned into a quality or autoplay enum
 * ordinal, written through kvs.userDomestic, and then the list is rebuilt. State is restored
 * before the arguments are read, and both happen before the UI is set up.
 */
package com.mellatro.academia.ui.settings.videoSetting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.params.MovieSettingType
import com.mellatro.academia.params.VideoAutoPlaySettingType
import com.mellatro.academia.params.VideoQualityType
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.settings.videoSetting.data.MovieSettingDetailRow
import com.trello.rxlifecycle3.components.support.RxFragment
import kotlinx.android.synthetic.main.fragment_video_setting_detail.*
import org.kodein.di.KodeinAware
import org.kodein.di.android.support.closestKodein
import org.kodein.di.generic.instance

/**動画の各種設定画面 */
class VideoSettingDetailFragment : RxFragment(),
    Pikkel by PikkelDelegate(),
    KodeinAware{

    companion object {
        private const val SETTING_TYPE = "settingType"
        /**
         * The kind is stored as an int under SETTING_TYPE and later resolved with
         * MovieSettingType.of, so callers must pass a value that function understands.
         */
        fun create(type: Int): VideoSettingDetailFragment = VideoSettingDetailFragment().apply {
            arguments = Bundle().apply {
                putInt(SETTING_TYPE, type)
            }
        }
    }

    override val kodein by closestKodein()
    /**
     * A Pikkel state property that defaults to 0. saveInstanceState writes it into the bundle and
     * restoreInstanceState reads it back, so a recreated fragment keeps its kind without reading
     * its arguments again.
     */
    var movieSettingType by state(0)
        private set
    val kvs: KVSClient by instance()
    private lateinit var adapter: VideoSettingDetailAdapter

    /**
     * Because of the safe call, this returns null when no container is given.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        container?.inflate(R.layout.fragment_video_setting_detail)

    /**
     * Restoring first lets initArguments skip reading the arguments after recreation.
     * initUIComponents must run last because it reads movieSettingType.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    /**
     * Arguments are only read on a fresh start. A missing arguments bundle or a missing key both
     * give 0.
     */
    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            movieSettingType = arguments?.getInt(SETTING_TYPE, 0) ?: 0
        }
    }

    private fun initUIComponents() {
        // The list is built for the current kind before the click callback is attached.
        adapter = VideoSettingDetailAdapter(requireContext()).apply {
            initList(movieSettingType)
            setOnClickItemCallback { type ->
                when (MovieSettingType.of(movieSettingType)) {
                    MovieSettingType.MOVIE_QUALITY -> {
                        if (type in arrayOf(
                                MovieSettingDetailRow.RowType.MOVIE_QUALITY_AUTO,
                                MovieSettingDetailRow.RowType.MOVIE_QUALITY_HIGH,
                                MovieSettingDetailRow.RowType.MOVIE_QUALITY_LOW,
                                MovieSettingDetailRow.RowType.MOVIE_QUALITY_SOUND_ONLY
                            ))
                        {
                            // Stored values are enum ordinals, so reordering VideoQualityType
                            // changes what already-saved numbers mean. MOVIE_QUALITY_AUTO falls
                            // through to the else branch and stores DEFAULT.ordinal.
                            val value =
                                if (type == MovieSettingDetailRow.RowType.MOVIE_QUALITY_HIGH) {
                                    VideoQualityType.HIGH.ordinal
                                } else if (type == MovieSettingDetailRow.RowType.MOVIE_QUALITY_LOW) {
                                    VideoQualityType.LOW.ordinal
                                } else if (type == MovieSettingDetailRow.RowType.MOVIE_QUALITY_SOUND_ONLY) {
                                    VideoQualityType.SOUND.ordinal
                                } else {
                                    VideoQualityType.DEFAULT.ordinal
                                }
                            kvs.userDomestic.setQuality(value)
                        }
                    }
                    MovieSettingType.AUTO_PLAY -> {
                        if (type in arrayOf(
                                MovieSettingDetailRow.RowType.VIDEO_AUTO_PLAY_ALWAYS,
                                MovieSettingDetailRow.RowType.VIDEO_AUTO_PLAY_WIFI
                            ))
                        {
                            // Only the ALWAYS and WIFI rows pass the check above, so any type
                            // other than ALWAYS here is VIDEO_AUTO_PLAY_WIFI and stores
                            // WIFI_ONLY.ordinal.
                            val value =
                                if (type == MovieSettingDetailRow.RowType.VIDEO_AUTO_PLAY_ALWAYS) {
                                    VideoAutoPlaySettingType.ALWAYS.ordinal
                                } else {
                                    VideoAutoPlaySettingType.WIFI_ONLY.ordinal
                                }
                            kvs.userDomestic.setVideoAutoPlaySetting(value)
                        }
                    }
                    MovieSettingType.DOWNLOAD_QUALITY -> {
                        if (type in arrayOf(
                                MovieSettingDetailRow.RowType.DOWNLOAD_QUALITY_HIGH,
                                MovieSettingDetailRow.RowType.DOWNLOAD_QUALITY_LOW))
                        {
                            // Download quality reuses the VideoQualityType ordinals. For example,
                            // DOWNLOAD_QUALITY_HIGH stores HIGH.ordinal, the same number the
                            // playback quality setting stores for high.
                            val value = when (type) {
                                MovieSettingDetailRow.RowType.DOWNLOAD_QUALITY_HIGH -> {
                                    VideoQualityType.HIGH.ordinal
                                }
                                MovieSettingDetailRow.RowType.DOWNLOAD_QUALITY_LOW -> {
                                    VideoQualityType.LOW.ordinal
                                }
                                else -> VideoQualityType.LOW.ordinal
                            }
                            kvs.userDomestic.setDownloadQuality(value)
                        }
                    }
                    else -> {
                        // nop
                    }
                }
                // Runs after every click, including clicks filtered out above or made under an
                // unmatched kind, and rebuilds the rows for the same kind.
                initList(movieSettingType)
            }
        }

        // setup list
        list.overScrollMode = View.OVER_SCROLL_NEVER
        list.layoutManager = NoInitScrollLinearLayoutManager(requireContext())
        list.adapter = adapter

        // setup toolbar
        toolbar.apply {
            showBackButton {
                activity?.onBackPressed()
            }
            // The title comes from the kind's titleResId, so movieSettingType must already be set
            // by restore or initArguments.
            setTitle(getString(MovieSettingType.of(movieSettingType).titleResId))
        }
    }
}
