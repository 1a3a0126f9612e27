/*
 * Lists the top-level video settings and opens VideoSettingDetailActivity for the row the user
 * taps. Each handled row type maps to a MovieSettingType, and that type's ordinal is passed as the
 * detail kind. Other row types do nothing. The adapter, list and toolbar are rebuilt on every
 * resume.
 */
package com.mellatro.academia.ui.settings.videoSetting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.params.MovieSettingType
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.settings.videoSetting.data.MovieSettingRow
import com.trello.rxlifecycle3.components.support.RxFragment
import kotlinx.android.synthetic.main.fragment_video_setting.*

/**動画設定画面 */
class VideoSettingFragment : RxFragment(){

    companion object {
        fun create(): VideoSettingFragment = VideoSettingFragment()
    }

    private lateinit var adapter: VideoSettingAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        container?.inflate(R.layout.fragment_video_setting)

    // Building here rather than once at creation makes a new adapter and reruns initList each time
    // the screen comes back, such as after the detail screen closes.
    override fun onResume() {
        super.onResume()
        initUIComponents()
    }

    private fun initUIComponents() {
        // setup adapter
        adapter = VideoSettingAdapter(requireContext()).apply {
            initList()
            setOnClickItemCallback { rowType ->
                when (rowType) {
                    /** 動画画質設定 */
                    MovieSettingRow.RowType.QUALITY -> {
                        // Passes the MovieSettingType ordinal as the detail kind. QUALITY opens
                        // MOVIE_QUALITY, and the rows below open their matching kinds.
                        VideoSettingDetailActivity.start(this@VideoSettingFragment, MovieSettingType.MOVIE_QUALITY.ordinal)
                    }
                    /** ダウンロード画質設定 */
                    MovieSettingRow.RowType.DOWNLOAD_QUALITY -> {
                        VideoSettingDetailActivity.start(this@VideoSettingFragment, MovieSettingType.DOWNLOAD_QUALITY.ordinal)
                    }
                    /** 自動再生設定 */
                    MovieSettingRow.RowType.VIDEO_AUTOPLAY -> {
                        VideoSettingDetailActivity.start(this@VideoSettingFragment, MovieSettingType.AUTO_PLAY.ordinal)
                    }
                    else -> {
                        // nop
                    }
                }
            }
        }

        // setup list
        list.overScrollMode = View.OVER_SCROLL_NEVER
        list.layoutManager = NoInitScrollLinearLayoutManager(requireContext())
        list.adapter = adapter

        // setup toolbar
        toolbar.apply {
            showBackButton {
                // Back is handed to the hosting activity and does nothing if the fragment is
                // detached.
                activity?.onBackPressed()
            }
            setTitle(getString(R.string.video_setting_title))
        }
    }
}
