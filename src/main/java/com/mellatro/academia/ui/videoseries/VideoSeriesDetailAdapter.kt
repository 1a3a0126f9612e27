/*
 * Builds a RecyclerView list of detail sections for one video series, where each row is a
 * DetailRow pairing a section type with the series. initDetail fills the rows according to the
 * series type. getItemViewType passes the type's ordinal to onCreateViewHolder, which maps it back
 * to the matching layout, and onBindViewHolder casts the holder by the same row type. Speaker and
 * attachment views are built once per holder and forward clicks to callbacks set by the host.
 */
package com.mellatro.academia.ui.videoseries

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.model.User
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.VideoSeriesDocument
import com.mellatro.academia.params.VideoSeriesType
import com.mellatro.academia.ui.common.view.AcUserItemView
import com.mellatro.academia.ui.videoseries.data.DetailRow
import com.mellatro.academia.ui.videoseries.view.AcAttachmentFileView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_detail_about.*
import kotlinx.android.synthetic.main.row_detail_appendix.*
import kotlinx.android.synthetic.main.row_detail_professor.*

class VideoSeriesDetailAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Only initDetail adds rows, appending to whatever is already here; nothing in this adapter
    // removes them.
    private val rows: MutableList<DetailRow> = mutableListOf()

    // Read when a click happens rather than when views are built, so a callback set later still
    // receives clicks; while null, clicks do nothing. The View argument is passed as null by this
    // adapter.
    private var userCallback: ((User, View?) -> Unit)? = null
    private var fileCallback: ((VideoSeriesDocument) -> Unit)? = null

    private inner class AboutViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: DetailRow) {
            description.text = row.series.substances
        }
    }

    inner class ProfessorViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * Keyed by speaker index and filled only while empty, so later binds reuse the views built
         * for the first row this holder bound.
         */
        private val professorViews: SparseArray<AcUserItemView> = SparseArray()

        fun bind(row: DetailRow) {
            // A series with no speakers leaves the cache empty, so this check runs again on every
            // bind.
            if (professorViews.size() == 0) {
                initProfessorViews(row)
            }

            // Uses the professor title for MOOC series and the speaker title for every other type.
            professorSectionTitle.text = if (row.series.type == VideoSeriesType.MOOC) {
                context.getString(R.string.video_series_detail_professor_title)
            } else {
                context.getString(R.string.video_series_detail_speaker_title)
            }

            // A view can have only one parent, so the cached views are detached before being added
            // again; adding them without clearing would throw on a rebind.
            speakerContainer.removeAllViews()
            // Keys were appended as 0 to n-1, so looking up key i returns the view at position i.
            for (i in 0 until professorViews.size()) {
                speakerContainer.addView(professorViews[i])
            }
        }

        private fun initProfessorViews(row: DetailRow) {
            row.series.speakers.forEachIndexed { i, user ->
                val view = AcUserItemView(context)
                view.setUser(user)
                view.setOnNotTwiceClickListener {
                    userCallback?.invoke(user, null)
                }
                professorViews.append(i, view)
            }
        }
    }

    inner class AppendixViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        private val fileViews: SparseArray<AcAttachmentFileView> = SparseArray()

        fun bind(row: DetailRow) {
            // As with speakers, a series without documents leaves the cache empty and rebuilds are
            // attempted on each bind.
            if (fileViews.size() == 0) {
                initAttachmentDocuments(row)
            }

            attachmentFileContainer.removeAllViews()
            for (i in 0 until fileViews.size()) {
                attachmentFileContainer.addView(fileViews[i])
            }
        }

        private fun initAttachmentDocuments(row: DetailRow) {
            row.series.documents.forEachIndexed { i, document ->
                val view = AcAttachmentFileView(context)
                view.setFile(document)
                view.setOnNotTwiceClickListener {
                    fileCallback?.invoke(document)
                }
                fileViews.append(i, view)
            }
        }
    }

    private inner class RecommendViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind() {

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // RowType.of reverses the ordinal produced by getItemViewType, and the exhaustive when
        // gives every row type its own holder and layout.
        return when (DetailRow.RowType.of(viewType)) {
            DetailRow.RowType.ABOUT -> AboutViewHolder(parent.inflate(R.layout.row_detail_about))
            DetailRow.RowType.PROFESSOR ->
                ProfessorViewHolder(parent.inflate(R.layout.row_detail_professor))
            DetailRow.RowType.APPENDIX ->
                AppendixViewHolder(parent.inflate(R.layout.row_detail_appendix))
            DetailRow.RowType.RECOMMEND ->
                RecommendViewHolder(parent.inflate(R.layout.row_detail_recommend))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = rows[position]
        // The cast holds because the view type used to create this holder came from the same row's
        // type.
        when (item.type) {
            DetailRow.RowType.ABOUT -> (holder as AboutViewHolder).bind(item)
            DetailRow.RowType.PROFESSOR -> (holder as ProfessorViewHolder).bind(item)
            DetailRow.RowType.APPENDIX -> (holder as AppendixViewHolder).bind(item)
            DetailRow.RowType.RECOMMEND -> (holder as RecommendViewHolder).bind()
        }
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int) = rows[position].type.ordinal

    fun setUserCallback(callback: (User, View?) -> Unit) {
        userCallback = callback
    }

    fun setAttachmentFileCallback(callback: (VideoSeriesDocument) -> Unit) {
        fileCallback = callback
    }

    // A MOOC series with two documents yields three rows: About, Professor and Appendix; with no
    // documents, Appendix is left out. EVENT yields only Professor, and any other type adds no
    // rows.
    fun initDetail(model: VideoSeries) {
        when (model.type) {
            VideoSeriesType.MOOC -> {
                rows.add(DetailRow(DetailRow.RowType.ABOUT, model))
                rows.add(DetailRow(DetailRow.RowType.PROFESSOR, model))
                if (model.documents.isNotEmpty()) {
                    rows.add(DetailRow(DetailRow.RowType.APPENDIX, model))
                }
            }
            VideoSeriesType.EVENT -> {
                rows.add(DetailRow(DetailRow.RowType.PROFESSOR, model))
            }
            else -> {

            }
        }
    }
}
