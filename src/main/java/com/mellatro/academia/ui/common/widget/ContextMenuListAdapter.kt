/*
 * Builds and shows the rows of a context menu in a RecyclerView, choosing the rows from a
 * ContextMenuParam and handing taps to callbacks that the host registers. A caller registers the
 * click callbacks it needs and then calls initMenu, which rebuilds the private row list and
 * notifies the adapter. Each row's RowType ordinal is its view type, so onCreateViewHolder picks a
 * holder and layout from it, and onBindViewHolder casts the holder back by the same type and calls
 * its bind. Holders read the data attached to the row (video, comment, download item and so on)
 * and route each tap to one of four callbacks: the row type alone, a download item, a download
 * series or a label value.
 */
package com.mellatro.academia.ui.common.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.toHtml
import com.mellatro.academia.extension.toNPRoundedUserIcon
import com.mellatro.academia.extension.visible
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.model.LabelValue
import com.mellatro.academia.params.DownloadState
import com.mellatro.academia.params.VideoQualityType
import com.mellatro.academia.ui.common.data.ContextMenuParam
import com.mellatro.academia.ui.common.data.ContextMenuRow
import com.mellatro.academia.ui.common.data.ContextMenuRow.RowType
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.user.AcademiaUserManager

import kotlinx.android.extensions.LayoutContainer

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

/**
 * KodeinAware so that the image facade and the user manager are injected from the Kodein container
 * reached through the given context; the same context also resolves every string resource used
 * inside the holders.
 */
class ContextMenuListAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    KodeinAware {

    /**
     * Resolved through the context by delegation, so a Kodein instance must be reachable from that
     * context before the first injected field is read.
     */
    override val kodein: Kodein by kodein(context)

    /**
     * Shared by every header holder that loads a remote thumbnail with the load extension; header
     * rows whose data already holds a bitmap bypass it.
     */
    private val imageFacade: ImageFacade by instance()
    /**
     * Read only in initMenu, where it is passed to hasAuthority to decide whether the VIDEO menu
     * offers the background play row.
     */
    private val manager: AcademiaUserManager by instance()

    /**
     * All four callbacks start as null and each holds one reference, so calling a setter again
     * replaces the earlier callback, and a tap whose callback was never set does nothing.
     */
    private var labelValueCallback: ((LabelValue) -> Unit)? = null
    private var itemCallback: ((RowType) -> Unit)? = null
    private var downloadItemCallback: ((Pair<RowType, DownloadVideo>) -> Unit)? = null
    private var downloadSeriesItemCallback: ((Pair<RowType, DownloadVideoSeries>) -> Unit)? = null
    /**
     * Only initMenu changes this list; an adapter position is an index into it, so getItemViewType
     * and onBindViewHolder both read the same entry.
     */
    private val rows = ArrayList<ContextMenuRow>()

    /**
     * viewType is the RowType ordinal returned by getItemViewType, and RowType.of turns it back.
     * Because this when must return a holder, a new RowType needs a branch here, a matching branch
     * in onBindViewHolder and rows built in initMenu.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when (RowType.of(viewType)) {
            RowType.MOVIE_HEADER -> {
                MovieHeaderViewHolder(parent.inflate(R.layout.row_movie_header))
            }

            RowType.DOWNLOAD_VIDEO_HEADER -> {
                DownloadMovieHeaderViewHolder(parent.inflate(R.layout.row_download_movie_header))
            }

            RowType.EXPIRE_SERIES_HEADER -> {
                ExpiredSeriesHeaderViewHolder(parent.inflate(R.layout.row_download_series_header))
            }

            RowType.VIDEO_QUALITY_HEADER -> {
                MovieQualityHeaderViewHolder(parent.inflate(R.layout.row_movie_quality_header))
            }

            RowType.COMMENT_HEADER -> {
                CommentHeaderViewHolder(parent.inflate(R.layout.row_comment_header))
            }

            RowType.MY_LIST_HEADER -> {
                MyListHeaderViewHolder(parent.inflate(R.layout.row_my_list_header))
            }

            // Inflates the same layout as MY_LIST_HEADER, which is why its holder reads the myList
            // view IDs.
            RowType.VIDEO_HISTORY_HEADER -> {
                MovieHistoryHeaderViewHolder(parent.inflate(R.layout.row_my_list_header))
            }

            // All plain action rows share one layout and one holder; their icon and title come
            // from the RowType's own resource IDs, so a new action of this kind needs no new
            // layout.
            RowType.ADD_MY_LIST,
            RowType.DEL_MY_LIST,
            RowType.VIDEO_QUALITY,
            RowType.BACKGROUND_PLAY_ON,
            RowType.PICK,
            RowType.SERIES_SHARING,
            RowType.EVENT_VIDEO_SHARING,
            RowType.COMMENT_COPY,
            RowType.COMMENT_MUTE,
            RowType.COMMENT_REPORT,
            RowType.COMMENT_EDIT,
            RowType.COMMENT_DEL,
            RowType.DOWNLOAD_VIDEO_PLAY,
            RowType.DOWNLOAD_VIDEO_REMOVE,
            RowType.DOWNLOAD_SERIES_REMOVE,
            RowType.DOWNLOAD_VIDEO_RETRY,
            RowType.DOWNLOAD_VIDEO_CANCEL -> {
                CommonMenuContentsViewHolder(parent.inflate(R.layout.row_normal_list_contents))
            }

            // The quality choices use the single-select layout, whose check icon marks the row
            // built with selected set to true.
            RowType.VIDEO_QUALITY_AUTO,
            RowType.VIDEO_QUALITY_HIGH,
            RowType.VIDEO_QUALITY_LOW,
            RowType.VIDEO_QUALITY_SOUND_ONLY -> {
                SingleSelectMenuContentsViewHolder(parent.inflate(R.layout.row_single_select_list_contents))
            }

            // Same layout as the quality choices, but its own holder, because its title comes from
            // the attached LabelValue instead of the type's title resource and its taps go to
            // labelValueCallback.
            RowType.LABEL_VALUE -> {
                LabelValueContentsViewHolder(parent.inflate(R.layout.row_single_select_list_contents))
            }

            RowType.CANCEL -> {
                CancelViewHolder(parent.inflate(R.layout.row_cancel))
            }
        }
    }

    /**
     * Each cast holds only while the type-to-holder mapping here matches onCreateViewHolder
     * exactly; mapping a type to a different holder class in only one of the two places throws
     * ClassCastException when that row is bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            RowType.MOVIE_HEADER -> (holder as MovieHeaderViewHolder).bind(
                row
            )
            RowType.DOWNLOAD_VIDEO_HEADER -> (holder as DownloadMovieHeaderViewHolder).bind(
                row
            )
            RowType.EXPIRE_SERIES_HEADER -> (holder as ExpiredSeriesHeaderViewHolder).bind(
                row
            )
            RowType.VIDEO_QUALITY_HEADER -> (holder as MovieQualityHeaderViewHolder).bind(
                row
            )
            RowType.COMMENT_HEADER -> (holder as CommentHeaderViewHolder).bind(
                row
            )
            RowType.MY_LIST_HEADER -> (holder as MyListHeaderViewHolder).bind(
                row
            )
            RowType.VIDEO_HISTORY_HEADER -> (holder as MovieHistoryHeaderViewHolder).bind(
                row
            )

            RowType.ADD_MY_LIST,
            RowType.DEL_MY_LIST,
            RowType.VIDEO_QUALITY,
            RowType.BACKGROUND_PLAY_ON,
            RowType.PICK,
            RowType.SERIES_SHARING,
            RowType.EVENT_VIDEO_SHARING,
            RowType.COMMENT_COPY,
            RowType.COMMENT_MUTE,
            RowType.COMMENT_REPORT,
            RowType.COMMENT_EDIT,
            RowType.COMMENT_DEL,
            RowType.DOWNLOAD_VIDEO_PLAY,
            RowType.DOWNLOAD_VIDEO_REMOVE,
            RowType.DOWNLOAD_SERIES_REMOVE,
            RowType.DOWNLOAD_VIDEO_RETRY,
            RowType.DOWNLOAD_VIDEO_CANCEL -> (holder as CommonMenuContentsViewHolder).bind(
                row
            )

            RowType.VIDEO_QUALITY_AUTO,
            RowType.VIDEO_QUALITY_HIGH,
            RowType.VIDEO_QUALITY_LOW,
            RowType.VIDEO_QUALITY_SOUND_ONLY -> (holder as SingleSelectMenuContentsViewHolder).bind(
                row
            )

            RowType.LABEL_VALUE -> (holder as LabelValueContentsViewHolder).bind(
                row
            )

            RowType.CANCEL -> (holder as CancelViewHolder).bind(row)
        }
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    /**
     * The ordinal is used as the view type integer and RowType.of restores it in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return rows[position].type.ordinal
    }

    /**
     * Receives taps on plain action rows that carry no download data, on the quality choices and
     * on every CANCEL row.
     */
    fun setOnClickItemCallback(callback: (RowType) -> Unit) {
        this.itemCallback = callback
    }

    fun setOnClickLabelValueItemCallback(callback: (LabelValue) -> Unit) {
        this.labelValueCallback = callback
    }

    /**
     * Receives taps on rows that carry a DownloadVideo, paired with the row type so one callback
     * can tell play, remove, retry, cancel and offline background play apart.
     */
    fun setOnClickDlItemCallback(callback: (Pair<RowType, DownloadVideo>) -> Unit) {
        this.downloadItemCallback = callback
    }

    /**
     * Only DOWNLOAD_SERIES_REMOVE rows carry a series in an action row, so this callback sees only
     * that type.
     */
    fun setOnClickDlSeriesItemCallback(callback: (Pair<RowType, DownloadVideoSeries>) -> Unit) {
        this.downloadSeriesItemCallback = callback
    }

    /**
     * Replaces the whole menu. The list is cleared and the adapter notified first, so when the
     * param lacks the data its type needs, the menu ends up empty: branches ending with ?: return
     * leave before the second notify, the others just add no rows. That return fires only when the
     * field is null, because each let block ends with rows.add, which yields a non-null Boolean.
     * Every menu that is built ends with a CANCEL row.
     */
    fun initMenu(menuParam: ContextMenuParam) {
        rows.clear()
        notifyDataSetChanged()
        when (menuParam.type) {
            ContextMenuParam.ContextMenuType.VIDEO -> {
                menuParam.video?.let { video ->
                    rows.add(ContextMenuRow(RowType.MOVIE_HEADER, video = video))
                    // The event video menu applies only when series is present and empty; a null
                    // series goes to the else branch. Example: a non-empty series with favorite
                    // false and a video the user has authority for gives seven rows: header,
                    // ADD_MY_LIST, VIDEO_QUALITY, BACKGROUND_PLAY_ON, PICK, SERIES_SHARING,
                    // CANCEL.
                    if (menuParam.series != null && menuParam.series?.isEmpty() == true) {
                        // In both branches background play is offered only when hasAuthority with
                        // the injected manager returns true.
                        if (video.hasAuthority(manager)) {
                            rows.add(ContextMenuRow(RowType.BACKGROUND_PLAY_ON))
                        }
                        rows.add(ContextMenuRow(RowType.EVENT_VIDEO_SHARING))
                    } else {
                        // A favorite series gives DEL_MY_LIST; a series with favorite false, or a
                        // null series through the elvis default, gives ADD_MY_LIST.
                        val needsAddMyListMenu = menuParam.series?.favorite?.not() ?: true
                        if (needsAddMyListMenu) {
                            rows.add(ContextMenuRow(RowType.ADD_MY_LIST))
                        } else {
                            rows.add(ContextMenuRow(RowType.DEL_MY_LIST))
                        }
                        rows.add(ContextMenuRow(RowType.VIDEO_QUALITY))
                        if (video.hasAuthority(manager)) {
                            rows.add(ContextMenuRow(RowType.BACKGROUND_PLAY_ON))
                        }
                        rows.add(ContextMenuRow(RowType.PICK))
                        rows.add(ContextMenuRow(RowType.SERIES_SHARING))
                    }
                    rows.add(ContextMenuRow(RowType.CANCEL))
                } ?: return
            }

            ContextMenuParam.ContextMenuType.VIDEO_QUALITY -> {
                // At most one choice is marked: the row whose quality equals the current one, with
                // DEFAULT shown as the AUTO row and SOUND as SOUND_ONLY. With quality HIGH, for
                // example, only the HIGH row gets selected = true; a value matching none of the
                // four marks none.
                menuParam.quality?.let { videoQuality ->
                    rows.add(ContextMenuRow(RowType.VIDEO_QUALITY_HEADER))
                    rows.add(
                        ContextMenuRow(
                            RowType.VIDEO_QUALITY_AUTO,
                            selected = videoQuality == VideoQualityType.DEFAULT
                        )
                    )
                    rows.add(
                        ContextMenuRow(
                            RowType.VIDEO_QUALITY_HIGH,
                            selected = videoQuality == VideoQualityType.HIGH
                        )
                    )
                    rows.add(
                        ContextMenuRow(
                            RowType.VIDEO_QUALITY_LOW,
                            selected = videoQuality == VideoQualityType.LOW
                        )
                    )
                    rows.add(
                        ContextMenuRow(
                            RowType.VIDEO_QUALITY_SOUND_ONLY,
                            selected = videoQuality == VideoQualityType.SOUND
                        )
                    )
                    rows.add(ContextMenuRow(RowType.CANCEL))
                } ?: return
            }

            // Own comments can be copied, edited or deleted; the COMMENT_OTHER branch below swaps
            // edit and delete for mute and report.
            ContextMenuParam.ContextMenuType.COMMENT_MINE -> {
                menuParam.comment?.let { comment ->
                    rows.add(ContextMenuRow(RowType.COMMENT_HEADER, comment = comment))
                    rows.add(ContextMenuRow(RowType.COMMENT_COPY))
                    rows.add(ContextMenuRow(RowType.COMMENT_EDIT))
                    rows.add(ContextMenuRow(RowType.COMMENT_DEL))
                    rows.add(ContextMenuRow(RowType.CANCEL))
                } ?: return
            }

            ContextMenuParam.ContextMenuType.COMMENT_OTHER -> {
                menuParam.comment?.let { comment ->
                    rows.add(ContextMenuRow(RowType.COMMENT_HEADER, comment = comment))
                    rows.add(ContextMenuRow(RowType.COMMENT_COPY))
                    rows.add(ContextMenuRow(RowType.COMMENT_MUTE))
                    rows.add(ContextMenuRow(RowType.COMMENT_REPORT))
                    rows.add(ContextMenuRow(RowType.CANCEL))
                } ?: return
            }

            ContextMenuParam.ContextMenuType.MY_LIST -> {
                // Only removal is offered, and the header shows the favorite's title, thumbnail
                // and speakers.
                menuParam.favorite?.let { favorite ->
                    rows.add(ContextMenuRow(RowType.MY_LIST_HEADER, favorite = favorite))
                    rows.add(ContextMenuRow(RowType.DEL_MY_LIST))
                    rows.add(ContextMenuRow(RowType.CANCEL))
                } ?: return
            }

            ContextMenuParam.ContextMenuType.VIDEO_HISTORY -> {
                // Unlike the other branches this uses a plain let, so rows are built even when
                // series is null: the header then sets nothing because its holder binds only a
                // non-null series, and ADD_MY_LIST is offered because a null favorite is not true.
                menuParam.series.let {
                    rows.add(ContextMenuRow(RowType.VIDEO_HISTORY_HEADER, series = it))
                    if (it?.favorite == true) rows.add(ContextMenuRow(RowType.DEL_MY_LIST))
                    else rows.add(ContextMenuRow(RowType.ADD_MY_LIST))
                    rows.add(ContextMenuRow(RowType.CANCEL))
                }
            }

            ContextMenuParam.ContextMenuType.LABEL_VALUE -> {
                // One row per job category in list order, with the row at index
                // jobCategoryPosition marked selected. Example: three categories and position 1
                // give three rows with only the middle one selected, then CANCEL. A null position
                // selects none, a null list leaves only CANCEL, and a null npProfile leaves the
                // menu empty.
                menuParam.npProfile?.let { npProfile ->
                    val selectedPosition: Int? = npProfile.jobCategoryPosition
                    val jobCategories: List<LabelValue>? = npProfile.jobCategories

                    jobCategories?.forEachIndexed { index, value ->
                        rows.add(
                            ContextMenuRow(
                                RowType.LABEL_VALUE,
                                selected = index == selectedPosition,
                                labelValue = value
                            )
                        )
                    }
                    rows.add(ContextMenuRow(RowType.CANCEL))
                }
            }

            ContextMenuParam.ContextMenuType.DOWNLOAD -> {
                menuParam.downloadVideo?.let { downloadVideo ->
                    rows.add(ContextMenuRow(RowType.DOWNLOAD_VIDEO_HEADER, downloadVideo = downloadVideo))
                    // The actions follow the download state: completed gives play and remove,
                    // failed gives retry, started gives cancel, and any other state leaves only
                    // the header and CANCEL. Each action row carries the downloadVideo, so the
                    // common holder sends its tap to downloadItemCallback rather than
                    // itemCallback.
                    if (DownloadState.of(downloadVideo.state) == DownloadState.STATE_COMPLETED ) {
                        // 再生
                        rows.add(ContextMenuRow(RowType.DOWNLOAD_VIDEO_PLAY, downloadVideo = downloadVideo))
                        // DL削除
                        rows.add(ContextMenuRow(RowType.DOWNLOAD_VIDEO_REMOVE, downloadVideo = downloadVideo))
                    } else if (DownloadState.of(downloadVideo.state) == DownloadState.STATE_FAILED ) {
                        // 再DL
                        rows.add(ContextMenuRow(RowType.DOWNLOAD_VIDEO_RETRY, downloadVideo = downloadVideo))
                    } else if (DownloadState.of(downloadVideo.state) == DownloadState.STATE_STARTED ) {
                        // キャンセル
                        rows.add(ContextMenuRow(RowType.DOWNLOAD_VIDEO_CANCEL, downloadVideo = downloadVideo))
                    }
                    rows.add(ContextMenuRow(RowType.CANCEL))
                }
            }

            ContextMenuParam.ContextMenuType.DOWNLOAD_SERIES -> {
                // The remove row carries the series, which routes its tap to
                // downloadSeriesItemCallback.
                menuParam.downloadVideoSeries?.let { downloadVideoSeries ->
                    rows.add(ContextMenuRow(RowType.EXPIRE_SERIES_HEADER, downloadSeries = downloadVideoSeries))
                    rows.add(ContextMenuRow(RowType.DOWNLOAD_SERIES_REMOVE, downloadSeries = downloadVideoSeries))
                    rows.add(ContextMenuRow(RowType.CANCEL))
                }
            }

            ContextMenuParam.ContextMenuType.VIDEO_OFFLINE -> {
                menuParam.downloadVideo?.let { downloadVideo ->
                    rows.add(ContextMenuRow(RowType.DOWNLOAD_VIDEO_HEADER, downloadVideo = downloadVideo))
                    // Attaching downloadVideo sends this background play tap to
                    // downloadItemCallback, while the same row type in the VIDEO menu carries no
                    // download and goes to itemCallback.
                    rows.add(ContextMenuRow(RowType.BACKGROUND_PLAY_ON, downloadVideo = downloadVideo))
                    rows.add(ContextMenuRow(RowType.CANCEL))
                }
            }

            ContextMenuParam.ContextMenuType.DOWNLOAD_QUALITY -> {
                // Only HIGH and LOW are offered for downloads, so a DEFAULT or SOUND quality
                // leaves both choices unmarked.
                menuParam.quality?.let { videoQuality ->
                    rows.add(ContextMenuRow(RowType.VIDEO_QUALITY_HEADER))
                    rows.add(
                        ContextMenuRow(
                            RowType.VIDEO_QUALITY_HIGH,
                            selected = videoQuality == VideoQualityType.HIGH
                        )
                    )
                    rows.add(
                        ContextMenuRow(
                            RowType.VIDEO_QUALITY_LOW,
                            selected = videoQuality == VideoQualityType.LOW
                        )
                    )
                    rows.add(ContextMenuRow(RowType.CANCEL))
                } ?: return
            }

            else -> {
            }
        }
        // Makes the rebuilt rows visible; reached by every branch that did not return early,
        // including the empty else branch, which leaves the cleared list showing.
        notifyDataSetChanged()
    }

    /**
     * Sets the views only when the row has a video; otherwise a reused holder keeps whatever it
     * showed before.
     */
    private inner class MovieHeaderViewHolder(
        override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ContextMenuRow) {
            row.video?.let { video ->
                containerView.findViewById<TextView>(R.id.title).text = video.title
                // The subtitle is a formatted string taking the episode number and subTitle as its
                // two arguments.
                containerView.findViewById<TextView>(R.id.subTitle).text =
                    context.getString(
                        R.string.context_menu_episode_format,
                        video.episodeNumber,
                        video.subTitle
                    )
                containerView.findViewById<TextView>(R.id.speaker).text = video.speakersStr
                containerView.findViewById<ImageView>(R.id.thumbnail).load(
                    imageFacade,
                    video.thumbnailImageUrl
                )
            }
        }
    }

    /**
     * Shows the series' stored bitmap directly instead of loading a URL through the image facade.
     */
    private inner class ExpiredSeriesHeaderViewHolder(
        override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ContextMenuRow) {
            row.downloadSeries?.let { downloadSeries ->
                containerView.findViewById<TextView>(R.id.seriesTitle).text = downloadSeries.title
                containerView.findViewById<TextView>(R.id.seriesProfessor).text = downloadSeries.professors
                containerView.findViewById<ImageView>(R.id.seriesThumbnail).setImageBitmap(downloadSeries.thumbnail)
            }
        }
    }

    /**
     * Used by both the DOWNLOAD and the VIDEO_OFFLINE menus, and shows the download's stored
     * bitmap thumbnail rather than a loaded URL.
     */
    private inner class DownloadMovieHeaderViewHolder(
        override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ContextMenuRow) {
            row.downloadVideo?.let { downloadVideo ->
                containerView.findViewById<TextView>(R.id.dlTitle).text = downloadVideo.title
                containerView.findViewById<TextView>(R.id.dlSubTitle).text =
                        context.getString(
                            R.string.context_menu_episode_format,
                            downloadVideo.episodeNumber,
                            downloadVideo.subTitle
                        )
                containerView.findViewById<TextView>(R.id.dlProfessor).text = downloadVideo.professors
                containerView.findViewById<ImageView>(R.id.dlThumbnail).setImageBitmap(downloadVideo.thumbnail)
                // The description is shown only for failed downloads, the same state in which
                // initMenu offers the retry row.
                containerView.findViewById<TextView>(R.id.dlDescription).visible(DownloadState.of(downloadVideo.state) == DownloadState.STATE_FAILED)
            }
        }
    }

    /**
     * The header text comes from the header type's title resource, so the VIDEO_QUALITY and
     * DOWNLOAD_QUALITY menus share the same heading.
     */
    private inner class MovieQualityHeaderViewHolder(
        override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ContextMenuRow) {
            containerView.findViewById<TextView>(R.id.qualityHeaderTitle).text =
                context.getString(row.type.titleResId)
        }
    }

    /**
     * The user may be null; the icon value goes through toNPRoundedUserIcon before loading, and
     * the name is put into a format string whose result goes through toHtml.
     */
    private inner class CommentHeaderViewHolder(
        override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ContextMenuRow) {
            row.comment?.let { comment ->
                val user = comment.user
                containerView.findViewById<ImageView>(R.id.userIcon).load(
                    imageFacade,
                    user?.displayIcon.toNPRoundedUserIcon()
                )
                containerView.findViewById<TextView>(R.id.userName).text =
                    context.getString(R.string.menu_comment_user_name_format, user?.displayName).toHtml()
                containerView.findViewById<TextView>(R.id.comment).text = comment.message
            }
        }
    }

    private inner class MyListHeaderViewHolder(
        override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ContextMenuRow) {
            row.favorite?.let { favorite ->
                containerView.findViewById<TextView>(R.id.myListTitle).text = favorite.title
                containerView.findViewById<ImageView>(R.id.myListThumbnail).load(
                    imageFacade,
                    favorite.thumbnailSmall
                )
                // 講師なし、の場合は非表示
                if (favorite.realSpeakers.isEmpty()) {
                    containerView.findViewById<TextView>(R.id.myListSpeaker).gone()
                } else {
                    // The else branch must call show because holders are reused: a holder that hid
                    // the speaker for one favorite would otherwise keep it hidden for the next.
                    containerView.findViewById<TextView>(R.id.myListSpeaker).show()
                    containerView.findViewById<TextView>(R.id.myListSpeaker).text =
                        favorite.realSpeakers
                }
            }
        }
    }

    /**
     * Binds into the my-list layout, hence the myList view IDs; the speaker line is set from
     * allSpeakersStr even when it is empty.
     */
    private inner class MovieHistoryHeaderViewHolder(
            override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ContextMenuRow) {
            row.series?.let { series ->
                containerView.findViewById<TextView>(R.id.myListTitle).text = series.title
                containerView.findViewById<TextView>(R.id.myListSpeaker).text =
                        series.allSpeakersStr
                containerView.findViewById<ImageView>(R.id.myListThumbnail).load(
                        imageFacade,
                        series.thumbnailSmall
                )
            }
        }
    }

    /**
     * Public, unlike the header holders, and bound to every plain action row, including download
     * actions.
     */
    inner class CommonMenuContentsViewHolder(
        override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ContextMenuRow) {

            containerView.findViewById<ImageView>(R.id.contentsIcon)
                .setImageResource(row.type.iconResId)
            containerView.findViewById<TextView>(R.id.listTitle).text =
                context.getString(row.type.titleResId)

            // The divider is hidden under the sharing rows, which in the VIDEO menu are the last
            // action before CANCEL.
            when {
                row.type == RowType.EVENT_VIDEO_SHARING || row.type == RowType.SERIES_SHARING -> {
                    containerView.findViewById<View>(R.id.listDivider).hide()
                }
                else -> {
                    containerView.findViewById<View>(R.id.listDivider).show()
                }
            }
            // The listener is attached on every bind with the row just bound, so it reports the
            // row currently shown in this holder.
            containerView.findViewById<ConstraintLayout>(R.id.contentRoot).setOnNotTwiceClickListener {
                val downloadVideo = row.downloadVideo
                val downloadSeries = row.downloadSeries
                // A row with a downloadVideo wins, then one with a downloadSeries, then
                // itemCallback with the type only; initMenu never attaches both kinds of download
                // data to one row.
                when {
                    downloadVideo != null -> { downloadItemCallback?.invoke(Pair(row.type, downloadVideo)) }
                    downloadSeries != null -> { downloadSeriesItemCallback?.invoke(Pair(row.type, downloadSeries)) }
                    else -> itemCallback?.invoke(row.type)
                }
            }
        }
    }

    inner class SingleSelectMenuContentsViewHolder(
        override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ContextMenuRow) {

            containerView.findViewById<TextView>(R.id.singleListTitle).text =
                context.getString(row.type.titleResId)

            // Only SOUND_ONLY, the last choice of the VIDEO_QUALITY menu, hides its divider; in
            // the DOWNLOAD_QUALITY menu, which ends at LOW, every choice keeps it.
            if (row.type == RowType.VIDEO_QUALITY_SOUND_ONLY) {
                containerView.findViewById<View>(R.id.singleListDivider).hide()
            } else {
                containerView.findViewById<View>(R.id.singleListDivider).show()
            }

            // Both branches set the icon so a reused holder does not keep the previous row's mark.
            if (row.selected) {
                containerView.findViewById<ImageView>(R.id.singleIcon).show()
            } else {
                containerView.findViewById<ImageView>(R.id.singleIcon).hide()
            }

            // Only the type is reported; the host maps AUTO, HIGH, LOW or SOUND_ONLY back to a
            // quality itself.
            containerView.findViewById<ConstraintLayout>(R.id.singleRoot).setOnNotTwiceClickListener {
                itemCallback?.invoke(row.type)
            }
        }
    }

    inner class LabelValueContentsViewHolder(override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ContextMenuRow) {
            // A null labelValue sets a null text, which a TextView shows as empty.
            containerView.findViewById<TextView>(R.id.singleListTitle).text = row.labelValue?.label

            if (row.selected) {
                containerView.findViewById<ImageView>(R.id.singleIcon).show()
            } else {
                containerView.findViewById<ImageView>(R.id.singleIcon).hide()
            }

            // Passes the LabelValue itself rather than its index, and calls nothing when the row
            // has no labelValue.
            containerView.findViewById<ConstraintLayout>(R.id.singleRoot).setOnNotTwiceClickListener {
                row.labelValue?.let { labelValueCallback?.invoke(it) }
            }
        }
    }

    /**
     * In every menu, the download ones included, a CANCEL tap goes to itemCallback with
     * RowType.CANCEL, so a host that sets only the download callbacks gets no event when the user
     * cancels.
     */
    inner class CancelViewHolder(
        override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ContextMenuRow) {
            containerView.findViewById<ConstraintLayout>(R.id.cancelRoot).setOnNotTwiceClickListener {
                itemCallback?.invoke(row.type)
            }
        }
    }
}
