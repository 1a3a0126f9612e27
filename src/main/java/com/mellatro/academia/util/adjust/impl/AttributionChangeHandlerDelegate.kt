/*
 * Logs each attribution change at debug level through Timber and does nothing else.
 */
package com.mellatro.academia.util.adjust.impl

import android.content.Context
import com.adjust.sdk.AdjustAttribution
import com.mellatro.academia.util.adjust.AttributionChangeHandler
import timber.log.Timber

/**
 * Used through class delegation by the Application.
 */
class AttributionChangeHandlerDelegate : AttributionChangeHandler {

    override fun onChange(context: Context, attribution: AdjustAttribution) {
        // The attribution is formatted with its toString.
        Timber.d("Adjust attribution changed: %s", attribution)
    }
}
