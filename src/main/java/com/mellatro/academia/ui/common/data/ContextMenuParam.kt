/*
 * Bundles a context menu's type and the model objects it acts on into one Parcelable, so it can be
 * written to and rebuilt from a Parcel. Every field except the type is optional and defaults to
 * null, so callers set only the models that fit the chosen ContextMenuType. writeToParcel writes
 * the type ordinal, then eight nested parcelables, then the nullable quality ordinal. The Parcel
 * constructor reads them back in that same order.
 */
package com.mellatro.academia.ui.common.data

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.model.Comment
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.model.Favorite
import com.mellatro.academia.model.LabelValue
import com.mellatro.academia.model.NPProfile
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.VideoQualityType

/**
 * コンテキストメニューに渡すためのParcelable.
 */
data class ContextMenuParam(
        val type: ContextMenuType,
        val video: Video? = null,
        val favorite: Favorite? = null,
        val comment: Comment? = null,
        val series: VideoSeries? = null,
        val labelValue: LabelValue? = null,
        val downloadVideo: DownloadVideo? = null,
        val downloadVideoSeries: DownloadVideoSeries? = null,
        val npProfile: NPProfile? = null,
        val quality: VideoQualityType? = null
) : Parcelable {

    /**
     * Fields must be read in exactly the order writeToParcel writes them; a change in order or
     * count on either side would assign later values to the wrong fields or break the read. The
     * type index goes straight into values(), so an out-of-range index throws.
     */
    constructor(source: Parcel) : this(
            ContextMenuType.values()[source.readInt()],
            source.readParcelable<Video>(Video::class.java.classLoader),
            source.readParcelable<Favorite>(Favorite::class.java.classLoader),
            source.readParcelable<Comment>(Comment::class.java.classLoader),
            source.readParcelable<VideoSeries>(VideoSeries::class.java.classLoader),
            source.readParcelable<LabelValue>(LabelValue::class.java.classLoader),
            source.readParcelable<DownloadVideo>(DownloadVideo::class.java.classLoader),
            source.readParcelable<DownloadVideoSeries>(DownloadVideoSeries::class.java.classLoader),
            source.readParcelable<NPProfile>(NPProfile::class.java.classLoader),
            source.readValue(Int::class.java.classLoader)
                    ?.let { VideoQualityType.values()[it as Int] }
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Stored by ordinal, so reordering or inserting ContextMenuType constants changes which
        // type a given index decodes to.
        dest.writeInt(type.ordinal)
        // Null models are allowed: writeParcelable records a null marker, and readParcelable turns
        // it back into null.
        dest.writeParcelable(video, 0)
        dest.writeParcelable(favorite, 0)
        dest.writeParcelable(comment, 0)
        dest.writeParcelable(series, 0)
        dest.writeParcelable(labelValue, 0)
        dest.writeParcelable(downloadVideo, 0)
        dest.writeParcelable(downloadVideoSeries, 0)
        dest.writeParcelable(npProfile, 0)
        // writeValue keeps a null quality as null rather than an ordinal; the constructor maps a
        // non-null Int back through VideoQualityType.values(), so ordinal 2 becomes the third
        // constant.
        dest.writeValue(quality?.ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    enum class ContextMenuType {
        UNKNOWN,            // なし
        VIDEO,              // 動画別
        VIDEO_QUALITY,      // 動画画質別
        VIDEO_OFFLINE,      // 動画オフライン別
        COMMENT_MINE,       // 自分のコメントのメニュー
        COMMENT_OTHER,      // 他ユーザのコメントのメニュー
        MY_LIST,            // マイリスト
        VIDEO_HISTORY,      // 動画履歴
        LABEL_VALUE,        // ラベル値
        DOWNLOAD_SERIES,    // ダウンロードしたコンテンツのシリーズメニュー
        DOWNLOAD,           // ダウンロードしたコンテンツのビデオメニュー
        DOWNLOAD_QUALITY;   // ダウンロードしたコンテンツのビデオのビデオメニュー

        companion object {
            /**
             * Looks up a constant by ordinal; with the twelve constants here, of(1) gives VIDEO,
             * and of(12) or a negative index throws ArrayIndexOutOfBoundsException.
             */
            fun of(index: Int): ContextMenuType {
                return ContextMenuType.values().get(index)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ContextMenuParam> {

            override fun createFromParcel(source: Parcel): ContextMenuParam {
                return ContextMenuParam(source)
            }

            override fun newArray(size: Int): Array<ContextMenuParam?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Placeholder with the UNKNOWN type and no attached models.
         */
        fun empty(): ContextMenuParam {
            return ContextMenuParam(ContextMenuParam.ContextMenuType.UNKNOWN)
        }
    }
}
