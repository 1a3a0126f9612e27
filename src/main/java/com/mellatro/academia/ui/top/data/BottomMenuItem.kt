/*
 * Defines the bottom navigation tabs, each with title, icon and color resources, a flag for a
 * transparent toolbar, and a factory that builds the tab's fragment for a given user. from() turns
 * the constants into navigation items in declaration order, and of() maps a tab index back to a
 * constant by that same order, so reordering the constants reorders the tabs.
 */
package com.mellatro.academia.ui.top.data

import androidx.fragment.app.Fragment
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.mellatro.academia.R
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.home.HomeFragment
import com.mellatro.academia.ui.mylist.MyLibraryFragment
import com.mellatro.academia.ui.notice.NoticeFragment
import com.mellatro.academia.ui.professorlist.ProfessorListFragment

enum class BottomMenuItem(
        val titleResId: Int,
        val iconResId: Int,
        val colorResId: Int,
        val isTransparentToolbar: Boolean,
        val generator: (User) -> Fragment
) {
    /**
     * HOME is the only entry with a transparent toolbar, and it passes the user into its fragment.
     */
    HOME(
            R.string.navigation_home,
            R.drawable.ic_navigation_home,
            R.color.acFooterBackground,
            true,
            { HomeFragment.create(user = it) }
    ),
    /**
     * Ignores the user argument, as NOTIFICATIONS does.
     */
    PROFESSORS(
            R.string.navigation_professor,
            R.drawable.ic_navigation_professor,
            R.color.acFooterBackground,
            false,
            { ProfessorListFragment.create() }
    ),
    MYLIST(
            R.string.navigation_my_list,
            R.drawable.ic_navigation_library,
            R.color.acFooterBackground,
            false,
            { MyLibraryFragment.create(it) }
    ),
    NOTIFICATIONS(
            R.string.navigation_notification,
            R.drawable.ic_navigation_notification,
            R.color.acFooterBackground,
            false,
            { NoticeFragment.create() }
    );

    fun createFragment(user: User): Fragment {
        return generator(user)
    }

    companion object {
        fun from(): List<AHBottomNavigationItem> {
            return BottomMenuItem.values().map { AHBottomNavigationItem(it.titleResId, it.iconResId, it.colorResId) }
        }

        /**
         * Indexes values() directly, so an index outside 0 to 3 throws
         * ArrayIndexOutOfBoundsException.
         */
        fun of(index: Int): BottomMenuItem {
            return BottomMenuItem.values()[index]
        }
    }
}
