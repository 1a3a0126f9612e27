/*
 * Spaces the items of a horizontal RecyclerView by giving each item side margins sized through the
 * injected DeviceInfo.
 */
package com.mellatro.academia.ui.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.util.device.DeviceInfo
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

/**
 * 横スクロールリストのDivider
 */
class HorizontalListItemDividerDecoration(context: Context) : RecyclerView.ItemDecoration(), KodeinAware {

    override val kodein by kodein(context)
    /**
     * Resolved lazily from the context's Kodein container on first use.
     */
    private val device: DeviceInfo by instance()

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Each item gets 10 on both sides, so neighbours sit 20 apart and end items sit 10 from
        // the edges.
        outRect.set(10.toPixel(device), 0, 10.toPixel(device), 0)
    }

    /**
     * Draws nothing, so the divider is only empty space.
     */
    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
    }
}
