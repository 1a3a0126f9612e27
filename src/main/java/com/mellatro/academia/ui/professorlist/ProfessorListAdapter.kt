/*
 * Shows a paged list of professors in a RecyclerView, with a sort header, professor rows, a
 * trailing loading row, and a full-list error state. initProfessors replaces the rows with a
 * header plus the first page, and addProfessors appends later pages after first dropping any
 * trailing loading row. Binding the loading row asks for the next page through loadMoreCallback,
 * so the callbacks should be set before data arrives. Each row type's enum ordinal is used as its
 * view type, which onCreateViewHolder passes back to RowType.of.
 */
package com.mellatro.academia.ui.professorlist

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.loadCircle
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.model.User
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.professorlist.data.ProfessorRow
import com.mellatro.academia.ui.professorlist.data.ProfessorRow.RowType
import com.mellatro.academia.usecase.ImageFacade
import java.util.Locale
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_professor.*
import kotlinx.android.synthetic.main.row_professor_header.*
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class ProfessorListAdapter(
        context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {
    override val kodein by kodein(context)
    private val imageFacade by instance<ImageFacade>()
    /**
     * Mirrors exactly what is displayed, so every change to it must be followed by a matching
     * notify call.
     */
    private val rows: MutableList<ProfessorRow> = emptyList<ProfessorRow>().toMutableList()

    private var professorCallback: ((User) -> Unit)? = null
    private var sortClick: ((View) -> Unit)? = null
    private var loadMoreCallback: ((Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the ordinal from getItemViewType, which keeps the holder class in step with
        // the casts in onBindViewHolder.
        return when (RowType.of(viewType)) {
            RowType.HEADER -> HeaderViewHolder(parent.inflate(R.layout.row_professor_header))
            RowType.PROFESSOR -> ProfessorViewHolder(parent.inflate(R.layout.row_professor))
            RowType.LOADING -> LoadingViewHolder(parent.inflate(R.layout.row_professor_loading))
            RowType.GENERIC_ERROR -> GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            RowType.HEADER -> (holder as HeaderViewHolder).bind()
            RowType.PROFESSOR -> (holder as ProfessorViewHolder).bind(row)
            RowType.LOADING -> (holder as LoadingViewHolder).bind(row)
            RowType.GENERIC_ERROR -> (holder as GenericErrorViewHolder).bind(row.genericErrorMessage)
        }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Using the ordinal ties view type values to the declaration order of RowType.
     */
    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

    fun setOnClickProfessorCallback(callback: (User) -> Unit) {
        this.professorCallback = callback
    }

    fun setSortClickCallback(callback: (View) -> Unit) {
        this.sortClick = callback
    }

    fun setOnLoadMoreCallback(callback: (Int) -> Unit) {
        this.loadMoreCallback = callback
    }

    fun isLoadingItemPosition(position: Int): Boolean {
        // A position past the end counts as not loading, so it is never indexed.
        if (position >= rows.size) return false
        return rows[position].type == RowType.LOADING
    }

    /**
     * Replaces every row, header included, so addProfessors called after this appends behind the
     * error row.
     */
    fun showGenericError(message: String) {
        rows.clear()
        rows.add(ProfessorRow(RowType.GENERIC_ERROR, genericErrorMessage = message))
        notifyDataSetChanged()
    }

    fun initProfessors(professors: Paginatable<User>) {
        rows.clear()
        // rows was just cleared, so the header always becomes row 0.
        if (rows.find { it.type == RowType.HEADER } == null) {
            rows.add(0, ProfessorRow(RowType.HEADER))
        }
        addProfessors(professors, notifyDataSetChanged = true)
    }

    fun addProfessors(professors: Paginatable<User>, notifyDataSetChanged: Boolean = false) {
        removeLoadingIfNeeded()
        val oldSize = rows.size
        professors.models?.forEach {
            rows.add(ProfessorRow(RowType.PROFESSOR, professor = it))
        }
        // A null or zero next means there is no further page; for example, next = 3 adds a loading
        // row that carries 3.
        if ((professors.next ?: 0) != 0) {
            rows.add(ProfessorRow(RowType.LOADING, next = professors.next ?: 0))
        }
        if (notifyDataSetChanged) {
            notifyDataSetChanged()
        } else {
            // Example: 5 rows ending in a loading row shrink to 4, then 10 professors and a new
            // loading row bring the list to 15, so the inserted range is (4, 11).
            notifyItemRangeInserted(oldSize, rows.size - oldSize)
        }
    }

    private fun removeLoadingIfNeeded() {
        if (rows.lastOrNull()?.type == RowType.LOADING) {
            rows.removeAt(rows.size - 1)
            // After the removal, rows.size equals the index the loading row had.
            notifyItemRemoved(rows.size)
        }
    }

    inner class HeaderViewHolder(
            override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind() {
            sortButton.setOnNotTwiceClickListener { sortClick?.invoke(it) }
        }
    }

    inner class ProfessorViewHolder(
            override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ProfessorRow) {
            // A row without a professor leaves the recycled views as they were.
            val professor = row.professor ?: return
            thumbnail.loadCircle(
                    imageFacade,
                    professor.professorInfo?.icon,
                    ImageFacade.AttributeData.ofProfessor()
            )
            name.text = professor.displayName
            // Locale.US keeps the upper-casing independent of the device locale.
            nameEng.text = professor.displayNameEn?.toUpperCase(Locale.US)
            container.setOnNotTwiceClickListener { professorCallback?.invoke(professor) }
        }
    }

    inner class LoadingViewHolder(
            override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ProfessorRow) {
            // Posting defers the page request, and any adapter changes it triggers, until after
            // the current bind pass.
            Handler().post {
                // A zero next is skipped, so a zero page is never requested.
                if (row.next != 0) {
                    loadMoreCallback?.invoke(row.next)
                }
            }
        }
    }
}
