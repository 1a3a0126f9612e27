/*
 * Compound view that inflates its own layout, sends clicks to the inner container, and shows an
 * icon chosen by social account type.
 */
package com.mellatro.academia.ui.professor.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

import com.mellatro.academia.R
import com.mellatro.academia.extension.setImageDrawable
import com.mellatro.academia.model.ProfessorSocialAccount
import com.mellatro.academia.params.SocialAccountType

import kotlinx.android.synthetic.main.view_professor_social_button.view.*

class ProfessorSocialButton(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    // Inflating at construction makes the synthetic container and icon available before any setter
    // runs.
    init {
        LayoutInflater.from(context).inflate(R.layout.view_professor_social_button, this)
    }

    // Taps register on the inner container instead of this view.
    override fun setOnClickListener(listener: OnClickListener?) {
        container.setOnClickListener(listener)
    }

    fun setAccount(account: ProfessorSocialAccount) {
        // Facebook and Twitter get colored icons; every other type falls back to the close icon.
        val resId = when (account.type) {
            SocialAccountType.FACEBOOK -> R.drawable.ic_colored_facebook
            SocialAccountType.TWITTER -> R.drawable.ic_colored_twitter
            else -> R.drawable.ic_close
        }
        icon.setImageDrawable(resId)
    }

}
