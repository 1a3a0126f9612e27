/*
 * Drives the library screen of the top activity against the server's store. Each test seeds the
 * signed-in user's favorites or viewing progress before launch, switches the bottom navigation to
 * the library, and reads titles from the laid-out rows of one tab's RecyclerView. Row menus go
 * through chooseFromMenu, which opens the bottom sheet and taps the row of a given type. Tests
 * then check both the redrawn list and the favorites held in the store. The 6000dp tall screen
 * lets every row of a twenty-row list be attached as a child at once.
 */
package com.mellatro.academia

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.ui.common.data.ContextMenuRow
import com.mellatro.academia.ui.mylist.MovieHistoryTabFragment
import com.mellatro.academia.ui.mylist.MyLibraryFragment
import com.mellatro.academia.ui.mylist.MyListTabFragment
import com.mellatro.academia.ui.mylist.data.HistoryRow
import com.mellatro.academia.ui.mylist.data.MyListRow
import com.mellatro.academia.ui.top.TopActivity
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubserver.Fav
import stubserver.Prog

@Config(qualifiers = "w400dp-h6000dp")
class MyLibraryTest : AppTestBase() {

    /**
     * Runs before on the store's record for the launched user, before the screen loads its data,
     * then selects navigation item 2. The record is fetched again after launch and returned, and
     * later assertions read its favorites.
     */
    private fun openLibrary(before: (stubserver.User) -> Unit = {}): Pair<TopActivity, stubserver.User> {
        val (top, self) = launchTop { before(server.store.user(it.uid)!!) }
        top.topNavigation.currentItem = 2
        waitFor { true }
        return top to server.store.user(self.uid)!!
    }

    /**
     * Finds the library fragment by its "MYLIST" tag and takes the single child fragment of type
     * T; single throws if no tab of that type exists or if there are two.
     */
    private inline fun <reified T : Fragment> TopActivity.libraryTab(): T =
        (supportFragmentManager.findFragmentByTag("MYLIST") as MyLibraryFragment).childFragmentManager.fragments.filterIsInstance<T>().single()

    private fun Fragment.list(): RecyclerView = requireView().findViewById(R.id.list)

    /**
     * Reads only attached children, and mapNotNull skips rows that have no title view, such as an
     * empty row. The result can therefore be shorter than the adapter's count.
     */
    private fun titles(list: RecyclerView) = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView?>(R.id.title)?.text?.toString() }

    /** Opens the row's menu and taps the [type] row of the bottom sheet. */
    private fun chooseFromMenu(row: View, type: ContextMenuRow.RowType) {
        row.findViewById<View>(R.id.menuButton).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val menu = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.menuRv)
        waitFor { menu.childCount > 0 }
        // Picks the menu child whose adapter view type equals the ordinal of type. single fails if
        // the sheet lacks that row or shows it twice.
        val i = (0 until menu.childCount).single { menu.adapter!!.getItemViewType(menu.getChildAdapterPosition(menu.getChildAt(it))) == type.ordinal }
        menu.getChildAt(i).findViewById<View>(R.id.contentRoot).performClick()
        waitFor { true }
    }

    @Test
    fun myListShowsFavoritesAndRemovesOne() {
        // Each favorite gets a fresh id from store.next(). The first row drawn is content 3:
        // deleting it leaves only content 1 in the store.
        val (top, user) = openLibrary { it.favs += listOf(Fav(server.store.next(), "VIDEO_SERIES", 1), Fav(server.store.next(), "VIDEO_SERIES", 3)) }
        val list = top.libraryTab<MyListTabFragment>().list()
        waitFor { titles(list).size == 2 }
        assertEquals(listOf("ゼロから始めるUXデザイン", "はじめての経営戦略"), titles(list))

        chooseFromMenu(list.getChildAt(0), ContextMenuRow.RowType.DEL_MY_LIST)
        waitFor { titles(list).size == 1 }
        assertEquals(listOf("はじめての経営戦略"), titles(list))
        assertEquals(listOf(1L), user.favs.map { it.contentId })
    }

    @Test
    fun myListLoadsTheNextPage() {
        // Twenty favorites cycle through contents 2, 3, 4, 5, 1 (1 + it % 5 for it = 1..20). The
        // test passes only once all twenty titles are drawn.
        val (top, _) = openLibrary { u -> u.favs += (1..20).map { Fav(server.store.next(), "VIDEO_SERIES", 1L + it % 5) } }
        val list = top.libraryTab<MyListTabFragment>().list()
        waitFor { titles(list).size == 20 }
    }

    @Test
    fun emptyListsShowTheirEmptyRows() {
        val (top, _) = openLibrary()
        val myList = top.libraryTab<MyListTabFragment>().list()
        val history = top.libraryTab<MovieHistoryTabFragment>().list()
        // A tab with nothing to show holds exactly one item, and that item's view type is the
        // tab's EMPTY row.
        waitFor { myList.adapter!!.itemCount == 1 && history.adapter!!.itemCount == 1 }
        assertEquals(MyListRow.RowType.EMPTY.ordinal, myList.adapter!!.getItemViewType(0))
        assertEquals(HistoryRow.RowType.EMPTY.ordinal, history.adapter!!.getItemViewType(0))
    }

    @Test
    fun historyAddsAndRemovesAFavorite() {
        // Progress on content 1021 is what puts that content in the history tab. The user starts
        // with no favorites.
        val (top, user) = openLibrary { it.progress[1021] = Prog(3, BigDecimal(30), server.store.now(), false) }
        top.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab).getTabAt(1)!!.select()
        waitFor { true }
        val list = top.libraryTab<MovieHistoryTabFragment>().list()
        waitFor { titles(list).size == 1 }
        assertEquals(listOf("ゼロから始めるUXデザイン"), titles(list))

        chooseFromMenu(list.getChildAt(0), ContextMenuRow.RowType.ADD_MY_LIST)
        waitFor { user.favs.size == 1 }
        // the row is drawn again from the answer, and its menu then offers the removal
        val settled = System.currentTimeMillis() + 1000
        waitFor { System.currentTimeMillis() > settled }
        chooseFromMenu(list.getChildAt(0), ContextMenuRow.RowType.DEL_MY_LIST)
        waitFor { user.favs.isEmpty() }
    }
}
