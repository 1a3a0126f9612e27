/*
 * Container view that only inflates view_recommend_contents into itself when built, with no
 * methods for binding data.
 */
package com.mellatro.academia.ui.videoseries.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

import com.mellatro.academia.R

class AcRecommendMoocView(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {
    /**
     * Passing this as the root makes the layout's children direct content of this
     * ConstraintLayout.
     */
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.view_recommend_contents, this)
    }
}
