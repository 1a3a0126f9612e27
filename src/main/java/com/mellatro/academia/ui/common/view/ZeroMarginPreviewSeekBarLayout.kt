/*
 * A preview seek bar layout whose empty setupMargins override means no margins are applied.
 */
package com.mellatro.academia.ui.common.view

import android.content.Context
import android.util.AttributeSet
import com.github.rubensousa.previewseekbar.PreviewSeekBarLayout

class ZeroMarginPreviewSeekBarLayout(
    context: Context, attrs: AttributeSet? = null
) : PreviewSeekBarLayout(context, attrs) {

    override fun setupMargins() {
        // マージンを設定しない
    }
}
