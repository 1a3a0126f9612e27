/*
 * Binds an error row in a RecyclerView, and puts the given title into the layout's emptyTitle
 * text.
 */
package com.mellatro.academia.ui.common.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.view_generic_error.*

class GenericErrorViewHolder(
        override val containerView: View
) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {

    fun bind(title: String) {
        // An empty title leaves whatever text the layout already shows.
        if (title.isNotEmpty()) {
            emptyTitle.text = title
        }
    }
}
