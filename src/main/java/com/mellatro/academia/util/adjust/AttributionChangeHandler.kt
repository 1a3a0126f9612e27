/*
 * Receives Adjust attribution changes together with a context.
 */
package com.mellatro.academia.util.adjust

import android.content.Context
import com.adjust.sdk.AdjustAttribution

/**
 * Adjust のアトリビューション変更通知
 */
interface AttributionChangeHandler {
    fun onChange(context: Context, attribution: AdjustAttribution)
}
