/*
 * Opens the professor screen for user 102 and waits for its summary to show event 302. It then
 * taps the event detail button, the title of video series 2 and the social button, checking the
 * intent each tap starts. Started intents are taken from the application shadow one at a time, so
 * the taps and checks must stay in this order.
 */
package com.mellatro.academia.events

import com.mellatro.academia.AppTestBase
import com.mellatro.academia.R
import com.mellatro.academia.appKodein
import com.mellatro.academia.await
import com.mellatro.academia.signUp

import android.content.Intent
import com.mellatro.academia.ui.event.EventActivity
import com.mellatro.academia.ui.professor.ProfessorActivity
import com.mellatro.academia.ui.videoseries.VideoSeriesActivity
import com.mellatro.academia.usecase.ProfessorsFacade
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.kodein.di.generic.instance
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@Config(qualifiers = "h4000dp")
class ProfessorTest : AppTestBase() {

    @Test
    fun summaryShowsEventsAndMoocsThatOpenTheirScreensAndSnsOpensExternally() {
        member()
        val professors: ProfessorsFacade by appKodein.instance()
        // test() subscribes a TestObserver, and single() fails unless exactly one user arrived.
        val user = await(professors.get(102).test()).values().single()
        val a = launch(ProfessorActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ProfessorActivity::class.java).putExtra("user", user))
        waitFor { a.texts().contains(server.store.event(302)!!["title"] as String) }
        assertTrue(server.log.any { it.startsWith("GET /v2/professors/102/summary 200") })
        val started = shadowOf(RuntimeEnvironment.getApplication())

        findInList(a, R.id.eventDetailButton).performClick()
        assertEquals(EventActivity::class.java.name, started.nextStartedActivity.component!!.className)
        // Scrolling first lets the series row be laid out, so it can be clicked by its title.
        scrollAll(a)
        a.clickText(server.store.series.first { it["id"] == 2L }["title"] as String)
        started.nextStartedActivity.let {
            assertEquals(VideoSeriesActivity::class.java.name, it.component!!.className)
            // A default of 0 makes a missing extra fail the check.
            assertEquals(2L, it.getLongExtra("video-series-id", 0))
        }
        a.window.decorView.find<com.mellatro.academia.ui.professor.view.ProfessorSocialButton>()!!.findViewById<android.view.View>(R.id.container).performClick()
        started.nextStartedActivity.let {
            // The social link leaves the app: the tap starts a VIEW intent carrying the URL, not
            // one of the app's screens.
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://twitter.example/misaki_data", it.dataString)
        }
    }
}
