/*
 * Feeds a horizontal list of event rows. initEvents wraps each event in a CONTENTS row and redraws
 * the whole list. The row type's ordinal serves as the view type, and onCreateViewHolder turns it
 * back into a type. Each holder loads the cover image through the injected ImageFacade, sets the
 * label and forwards clicks to the callback from setEventCallback.
 */
package com.mellatro.academia.ui.home

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.model.Event
import com.mellatro.academia.ui.home.data.HomeEventRow
import com.mellatro.academia.usecase.ImageFacade
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_home_event_item.*
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class EventItemAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {

    override val kodein: Kodein by kodein(context)

    /**
     * Looked up in the Kodein container obtained from the constructor's context, and only when
     * first read.
     */
    private val imageFacade: ImageFacade by instance()

    private val rows = mutableListOf<HomeEventRow>()

    private var eventCallback: ((Event) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (HomeEventRow.RowType.of(viewType)) {
        HomeEventRow.RowType.CONTENTS -> EventViewHolder(parent.inflate(R.layout.row_home_event_item))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = rows[position]
        when (item.type) {
            HomeEventRow.RowType.CONTENTS -> (holder as EventViewHolder).bind(item)
        }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * onCreateViewHolder passes this ordinal to RowType.of, so both sides depend on the same enum
     * order.
     */
    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

    fun setEventCallback(callback: (Event) -> Unit) {
        eventCallback = callback
    }

    fun initEvents(list: List<Event>) {
        rows.clear()
        list.forEach {
            rows.add(HomeEventRow(HomeEventRow.RowType.CONTENTS, it))
        }
        notifyDataSetChanged()
    }

    inner class EventViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {

        fun bind(item: HomeEventRow) {
            // A row whose event is null binds nothing, so the recycled view keeps whatever it last
            // showed.
            item.event?.run {
                thumbnail.load(imageFacade,
                    coverImageUrl,
                    ImageFacade.AttributeData(R.drawable.bg_rect_image_placeholder))
                // A null label name is shown as an empty label.
                eventLabel.setLabel(labelName.orEmpty())

                eventContainer.setOnNotTwiceClickListener {
                    eventCallback?.invoke(this)
                }
            }
        }
    }
}
