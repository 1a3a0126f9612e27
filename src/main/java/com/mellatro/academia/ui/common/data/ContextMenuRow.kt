/*
 * Describes one row of a context menu. Its RowType decides whether the row is a header or an
 * action and which string and drawable it maps to. The optional model fields carry the item the
 * row refers to, and selected defaults to false.
 */
package com.mellatro.academia.ui.common.data

import com.mellatro.academia.R
import com.mellatro.academia.model.Comment
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.model.Favorite
import com.mellatro.academia.model.LabelValue
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoSeries

/**
 * ContextMenuの行、ヘッダ行などを定義.
 */
class ContextMenuRow(val type: RowType,
                     val video: Video? = null,
                     val favorite: Favorite? = null,
                     val comment: Comment? = null,
                     val selected: Boolean = false,
                     val series: VideoSeries? = null,
                     val labelValue: LabelValue? = null,
                     val downloadVideo: DownloadVideo? = null,
                     val downloadSeries: DownloadVideoSeries? = null) {

    /**
     * Each constant pairs a string resource for the label with a drawable resource for the icon;
     * -1 marks that there is none, and -1 is not a valid resource id, so it cannot be resolved.
     */
    enum class RowType(val titleResId: Int, val iconResId: Int) {
        /**
         * Of the seven headers, only VIDEO_QUALITY_HEADER has a title resource, and none has an
         * icon.
         */
        MOVIE_HEADER(-1, -1),
        DOWNLOAD_VIDEO_HEADER(-1, -1),
        EXPIRE_SERIES_HEADER(-1, -1),
        VIDEO_QUALITY_HEADER(R.string.menu_movie_quality, -1),
        COMMENT_HEADER(-1, -1),
        MY_LIST_HEADER(-1, -1),
        VIDEO_HISTORY_HEADER(-1, -1),

        ADD_MY_LIST(R.string.menu_add_my_list, R.drawable.ic_context_favorite),
        DEL_MY_LIST(R.string.menu_del_my_list, R.drawable.ic_context_trash),
        VIDEO_QUALITY(R.string.menu_movie_quality, R.drawable.ic_context_movie_quality),
        BACKGROUND_PLAY_ON(R.string.menu_background_play_on, R.drawable.ic_context_background),
        PICK(R.string.menu_pick, R.drawable.ic_context_pick),
        SERIES_SHARING(R.string.menu_sharing_series, R.drawable.ic_context_share),
        EVENT_VIDEO_SHARING(R.string.menu_sharing_event_movie, R.drawable.ic_context_share),

        /**
         * The four quality options share the gray check drawable and differ only by title.
         */
        VIDEO_QUALITY_AUTO(R.string.menu_video_quality_auto, R.drawable.ic_check_gray),
        VIDEO_QUALITY_HIGH(R.string.menu_video_quality_high, R.drawable.ic_check_gray),
        VIDEO_QUALITY_LOW(R.string.menu_video_quality_low, R.drawable.ic_check_gray),
        VIDEO_QUALITY_SOUND_ONLY(R.string.menu_video_quality_sound_only, R.drawable.ic_check_gray),

        COMMENT_COPY(R.string.menu_comment_copy, R.drawable.ic_context_copy),
        COMMENT_MUTE(R.string.menu_comment_mute, R.drawable.ic_context_ban_comment),
        COMMENT_REPORT(R.string.menu_comment_report, R.drawable.ic_context_ban),
        COMMENT_EDIT(R.string.menu_comment_edit, R.drawable.ic_context_edit),
        COMMENT_DEL(R.string.menu_comment_del, R.drawable.ic_context_trash),

        /**
         * Has the check icon but no fixed title resource.
         */
        LABEL_VALUE(-1, R.drawable.ic_check_gray),

        /**
         * Video removal, series removal and cancel all reuse the trash drawable.
         */
        DOWNLOAD_VIDEO_PLAY(R.string.menu_download_movie_play, R.drawable.ic_download_play),
        DOWNLOAD_VIDEO_REMOVE(R.string.menu_download_movie_remove, R.drawable.ic_context_trash),
        DOWNLOAD_SERIES_REMOVE(R.string.menu_download_series_remove, R.drawable.ic_context_trash),
        DOWNLOAD_VIDEO_RETRY(R.string.menu_download_movie_retry, R.drawable.ic_downloadable),
        DOWNLOAD_VIDEO_CANCEL(R.string.menu_download_movie_cancel, R.drawable.ic_context_trash),

        /**
         * Has a title but no icon.
         */
        CANCEL(R.string.cancel, -1);

        companion object {
            /**
             * Looks up a constant by ordinal, as ContextMenuType.of does: the 30 constants take
             * indices 0 to 29, so of(7) returns ADD_MY_LIST, and of(30) throws.
             */
            fun of(index: Int): ContextMenuRow.RowType {
                return ContextMenuRow.RowType.values().get(index)
            }
        }
    }
}
