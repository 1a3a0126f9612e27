/*
 * Gives every RecyclerView item a gap on its right and bottom edges, sized as 16 passed through
 * toPixel with the injected device info; it draws nothing itself.
 */
package com.mellatro.academia.ui.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.util.device.DeviceInfo
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class GridItemDividerDecoration(context: Context) :
    RecyclerView.ItemDecoration(),
    KodeinAware {

    override val kodein: Kodein by kodein(context)
    private val device: DeviceInfo by instance()

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The size is worked out on every call through the lazily injected device. Left and top
        // stay zero, so the first row and column sit flush against the parent's edges.
        val padding = 16.toPixel(device)
        outRect.set(0, 0, padding, padding)
    }
}
