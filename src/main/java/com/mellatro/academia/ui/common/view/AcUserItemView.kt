/*
 * Renders one user row: the layout is inflated at construction, then setUser fills a circular
 * icon, the name, an optional title and a role badge from a User. The image loader comes from the
 * Kodein container reached through the view's context.
 */
package com.mellatro.academia.ui.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.loadCircle
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.User
import com.mellatro.academia.usecase.ImageFacade

import kotlinx.android.synthetic.main.view_user_item.view.*

import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class AcUserItemView(context: Context, attrs: AttributeSet? = null)
    : ConstraintLayout(context, attrs), KodeinAware {
    override val kodein by kodein(context)
    private val imageFacade by instance<ImageFacade>()

    init {
        // Passing this as the root attaches the layout's children to this view, so the synthetic
        // references used in setUser resolve against them.
        LayoutInflater.from(context).inflate(R.layout.view_user_item, this)
    }

    fun setUser(user: User) {
        icon.loadCircle(imageFacade, user.displayIcon, ImageFacade.AttributeData.ofUser())

        name.text = user.displayName
        // A null or empty title hides the title view; the else branch calls show because an
        // earlier setUser call may have hidden it.
        if (user.displayTitle.isNullOrEmpty()) {
            userTitle.gone()
        } else {
            userTitle.show()
            userTitle.text = user.displayTitle
        }

        when {
            // Professor wins over proPicker when both are true; comparing with true treats null as
            // false.
            user.professor == true -> {
                badge.show()
                badge.setImageResource(R.drawable.ic_professor)
            }
            user.proPicker == true -> {
                badge.show()
                badge.setImageResource(R.drawable.ic_pro)
            }
            else -> {
                badge.gone()
            }
        }
    }
}
