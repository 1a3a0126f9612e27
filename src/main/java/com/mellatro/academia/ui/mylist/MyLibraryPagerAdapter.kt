/*
 * Builds the two pages of a ViewPager, a user's list and a history tab. Both fragments are created
 * once at construction and stored by Tab. Every position maps to a Tab by enum order through
 * Tab.of, so the page count, titles and items all follow that order. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen is resumed.
 */
package com.mellatro.academia.ui.mylist

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.mellatro.academia.R
import com.mellatro.academia.model.User

class MyLibraryPagerAdapter(
    manager: FragmentManager,
    private val context: Context,
    user: User
) :
    FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    enum class Tab {
        MYLIST, HISTORY;

        companion object {
            /**
             * Maps a position to the constant with that ordinal, so 0 gives MYLIST and 1 gives
             * HISTORY; any index outside that range throws.
             */
            fun of(index: Int) = values()[index]
        }
    }

    private lateinit var fragments: Map<Tab, Fragment>

    init {
        // create tab and fragment by user wise.
        initTabs(user)
    }

    override fun getCount(): Int {
        return Tab.values().size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (Tab.of(position)) {
            Tab.MYLIST -> context.getString(R.string.my_list_tab_name)
            Tab.HISTORY -> context.getString(R.string.my_history_tab_name)
        }
    }

    override fun getItem(position: Int): Fragment {
        // getValue throws if a Tab has no entry, so initTabs must map every constant declared in
        // Tab.
        return fragments.getValue(Tab.of(position))
    }

    private fun initTabs(user: User) {
        fragments =
            mapOf(
                Tab.MYLIST to MyListTabFragment.create(user),
                Tab.HISTORY to MovieHistoryTabFragment.create(user)
            )
    }
}
