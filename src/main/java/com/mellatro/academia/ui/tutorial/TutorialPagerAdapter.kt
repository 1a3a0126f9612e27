/*
 * Supplies the tutorial pages. The count equals the number of Page constants, and each position
 * maps through Page.of to a new TutorialItemFragment.
 */
package com.mellatro.academia.ui.tutorial

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TutorialPagerAdapter(manager: FragmentManager)
    : FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    enum class Page {

        STEP1, STEP2, STEP3, STEP4;

        companion object {
            /**
             * An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
             */
            fun of(index: Int): Page { return Page.values()[index] }
        }
    }

    override fun getCount(): Int = Page.values().size

    override fun getItem(position: Int): Fragment {
        return when (Page.of(position)) {
            Page.STEP1 -> TutorialItemFragment.create()
            Page.STEP2 -> TutorialItemFragment.create()
            Page.STEP3 -> TutorialItemFragment.create()
            Page.STEP4 -> TutorialItemFragment.create()
        }
    }
}
