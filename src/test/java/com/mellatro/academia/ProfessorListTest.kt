/*
 * Tests the professors tab of the top activity: openProfessors selects navigation item 1, and
 * names reads the name text of each laid-out row. The tests cover the default newest-first order,
 * a refresh that brings a newly added professor to the top, and sorting by kana through the popup
 * behind the sort button. They also cover a second page. Professors added to the store are removed
 * in finally, so the store returns to its default professors even when an assertion fails.
 */
package com.mellatro.academia

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.professor.ProfessorActivity
import com.mellatro.academia.ui.professorlist.ProfessorListFragment
import com.mellatro.academia.ui.top.TopActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h6000dp")
class ProfessorListTest : AppTestBase() {

    private fun openProfessors(): TopActivity = launchTop().first.also {
        it.topNavigation.currentItem = 1
        waitFor { true }
    }

    private fun list(top: TopActivity): RecyclerView =
        (top.supportFragmentManager.findFragmentByTag("PROFESSORS") as ProfessorListFragment).requireView().findViewById(R.id.list)

    /**
     * Only attached rows with a name view count; rows without one are skipped.
     */
    private fun names(list: RecyclerView) = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView?>(R.id.name)?.text?.toString() }

    @Test
    fun professorsTabListsNewestFirstRefreshesAndOpensTheTappedProfessor() {
        val top = openProfessors()
        val list = list(top)
        waitFor { names(list).size >= 4 }
        // The first four default professors in newest-first order.
        assertEquals(listOf("田中 陽介", "佐藤 美咲", "高橋 由紀", "山本 健一"), names(list).take(4))

        // Joined 2030-01-01, later than any default professor, so after the refresh newest-first
        // order must put it at the top.
        val newcomer = professor(90100, "2030-01-01", "新任 講師")
        server.store.users[newcomer.id] = newcomer
        try {
            (top.supportFragmentManager.findFragmentByTag("PROFESSORS") as ProfessorListFragment).onRefresh()
            waitFor { names(list).firstOrNull() == "新任 講師" }
        } finally {
            server.store.users.remove(newcomer.id)
        }

        // Tapping the third row's container must start ProfessorActivity.
        list.getChildAt(2).findViewById<View>(R.id.container).performClick()
        val next = shadowOf(top).nextStartedActivity
        assertEquals(ProfessorActivity::class.java.name, next.component!!.className)
    }

    /** A professor as the stand-in's data file describes one. */
    private fun professor(id: Long, joined: String, name: String) = stubserver.User(id, mapOf("professor" to true, "joined" to joined,
        "displayName" to name, "displayNameEn" to "Lecturer $id", "displayNameKana" to "わ $id", "displayTitle" to "講師", "profile" to "",
        "description" to "", "explanation" to "", "sns" to emptyList<Any>()))

    @Test
    fun sortByKanaReloadsInKanaOrder() {
        val top = openProfessors()
        val list = list(top)
        waitFor { names(list).size >= 4 }
        // The sort button is found in the first child, which holds it apart from the professor
        // rows.
        list.getChildAt(0).findViewById<View>(R.id.sortButton).performClick()
        val popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow
        // A single ACTION_DOWN at 0,0 is dispatched straight to the kana area of the latest popup.
        // The test treats that event as choosing kana order.
        popup.contentView.findViewById<View>(R.id.kanaArea).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        waitFor { names(list).firstOrNull() == "佐藤 美咲" }
        assertEquals(listOf("佐藤 美咲", "高橋 由紀", "田中 陽介", "山本 健一"), names(list).take(4))
    }

    @Test
    fun theNextPageIsLoadedAfterTheFirst() {
        // Twenty professors joined 2000-01-01 to 2000-01-20 and named 講師 1 to 講師 20; "%02d" pads
        // the day to two digits.
        val extra = (1..20L).map { professor(90000 + it, "2000-01-%02d".format(it), "講師 $it") }
        extra.forEach { server.store.users[it.id] = it }
        try {
            val top = openProfessors()
            val list = list(top)
            // 18 on the first page, 6 more on the second
            waitFor { list.adapter!!.itemCount == 1 + 24 }
            // 講師 1 joined earliest, so newest-first order puts it last.
            assertEquals("講師 1", names(list).last())
        } finally {
            extra.forEach { server.store.users.remove(it.id) }
        }
    }
}
