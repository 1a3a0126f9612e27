/*
 * Fills the layout with one circular ImageView per user, sized and spaced by dp values that the
 * injected DeviceInfo converts to pixels. setUsers rebuilds the whole set on each call, and each
 * image loads through the ImageFacade passed to it.
 */
package com.mellatro.academia.ui.eventlist

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.mellatro.academia.extension.loadCircle
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.model.User
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.device.DeviceInfo
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

/**
 * A row of round participant icons in the event list (row_event_list_columns).
 */
class ParticipantIconsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), KodeinAware {

    /**
     * The container comes from the view's context, so that context must be able to reach the app's
     * Kodein.
     */
    override val kodein by kodein(context)
    /**
     * Resolved lazily, on first use inside setUsers.
     */
    private val device: DeviceInfo by instance()

    /**
     * Replaces the icons shown, one per user.
     */
    fun setUsers(imageFacade: ImageFacade, users: List<User>) {
        // Old icons are removed first, so calling this again does not stack icons, and an empty
        // list leaves no icons.
        removeAllViews()
        val size = ICON_SIZE.toPixel(device)
        users.forEach { user ->
            addView(ImageView(context).apply {
                // Each icon gets its own end margin, so the last icon also has trailing space.
                layoutParams = LayoutParams(size, size).apply { marginEnd = ICON_MARGIN.toPixel(device) }
                loadCircle(imageFacade, user.displayIcon, ImageFacade.AttributeData.ofUser())
            })
        }
    }

    companion object {
        /**
         * Both values are dp and are converted to pixels on every setUsers call.
         */
        private const val ICON_SIZE = 24
        private const val ICON_MARGIN = 4
    }
}
