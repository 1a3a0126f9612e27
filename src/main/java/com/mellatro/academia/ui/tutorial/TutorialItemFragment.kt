/*
 * Provides one tutorial page, which only inflates fragment_tutorial_item. Its initUIComponents is
 * empty, so the page has no behaviour beyond that layout. TutorialPagerAdapter creates a new
 * instance of it for every position.
 */
package com.mellatro.academia.ui.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.trello.rxlifecycle3.components.support.RxFragment

class TutorialItemFragment : RxFragment() {
    companion object {
        fun create(): TutorialItemFragment = TutorialItemFragment()
    }

    /**
     * Returns null when container is null, so no page view is created.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // inflate native layout
        return container?.inflate(R.layout.fragment_tutorial_item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUIComponents()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun initUIComponents() { }

}
