/*
 * Shows the tutorial pager. Once its view exists, it creates a presenter with itself as the view,
 * attaches the pager adapter and page indicator, and wires one button. The button moves to the
 * next page, and on the last page it finishes the host activity. A page-change listener sets the
 * button label to the start text on the last page and to the next text elsewhere. Both handlers
 * compare against a page count read once during setup.
 */
package com.mellatro.academia.ui.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.viewpager.widget.ViewPager
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.ui.common.widget.PageControl
import com.trello.rxlifecycle3.components.support.RxFragment
import org.kodein.di.Kodein
import org.kodein.di.android.support.kodein

class TutorialFragment: RxFragment(), TutorialContract.View {
    companion object {
        fun create(): TutorialFragment = TutorialFragment()
    }

    private lateinit var presenter: TutorialContract.Presenter

    override val kodein: Kodein by kodein()

    private lateinit var registry: LifecycleRegistry

    /**
     * Caches the framework lifecycle cast to LifecycleRegistry on first access; the cast throws
     * ClassCastException if super returns another type.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (!::registry.isInitialized) registry = super.getLifecycle() as LifecycleRegistry
        return registry
    }

    /**
     * Returns null when container is null, leaving the fragment without a view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // inflate native layout
        return container?.inflate(R.layout.fragment_tutorial)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The presenter is created before the UI is wired, each time a view is created.
        initPresenter()
        initUIComponents()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun initPresenter() {
        presenter = TutorialPresenter(this)
    }

    private fun initUIComponents() {
        val pager = requireView().findViewById<ViewPager>(R.id.pager)
        // childFragmentManager makes the page fragments children of this fragment.
        pager.adapter = TutorialPagerAdapter(childFragmentManager)

        val indicator = requireView().findViewById<PageControl>(R.id.indicator)
        indicator.initWithViewPager(requireView().findViewById(R.id.pager))

        // Captured once; it is 0 if the pager has no adapter, and later changes to the adapter's
        // count are not seen.
        val count = requireView().findViewById<ViewPager>(R.id.pager).adapter?.count ?: 0

        requireView().findViewById<Button>(R.id.button).setOnClickListener {
            val index = requireView().findViewById<ViewPager>(R.id.pager).currentItem

            // With 4 pages, count - 1 is 3, so indices 0 to 2 advance and index 3 finishes the
            // activity.
            if (index < (count - 1)) {
                requireView().findViewById<ViewPager>(R.id.pager).currentItem = index + 1
            } else {
                requireActivity().finish()
            }
        }

        requireView().findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object: ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The label changes only when the page changes, so the text before any swipe comes
                // from the layout.
                if (position == (count - 1)) {
                    requireView().findViewById<Button>(R.id.button).text = requireContext().getText(R.string.start_academia)
                } else {
                    requireView().findViewById<Button>(R.id.button).text = requireContext().getText(R.string.next)
                }
            }
        })
    }

    /**
     * Goes through getLifecycle above, so observers are added to the cached registry.
     */
    override fun bindLifecycle(observer: LifecycleObserver)  = lifecycle.addObserver(observer)
}
