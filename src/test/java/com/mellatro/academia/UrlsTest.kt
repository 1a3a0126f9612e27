/*
 * Tests deep links in two steps. convCustomScheme maps a web URL to an app-scheme Uri, or to null
 * when the path is not one it knows. goto_ routes an app-scheme Uri from a fragment: it starts an
 * activity with extras, posts a tab-select event on the bus held by UriParams, or reports a
 * failure through its callback. Started activities are read from the application's shadow.
 * hostFragment attaches a HostFragment to a bare FragmentActivity, so goto_ has a live fragment
 * without any app screen.
 */
package com.mellatro.academia

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.mellatro.academia.extension.UriParams
import com.mellatro.academia.extension.convCustomScheme
import com.mellatro.academia.extension.goto_
import com.mellatro.academia.ui.profile.ProfileActivity
import com.mellatro.academia.ui.top.data.BottomMenuItem
import com.mellatro.academia.ui.videoseries.VideoSeriesActivity
import com.mellatro.academia.ui.videoserieslist.VideoSeriesListActivity
import com.mellatro.academia.ui.videoserieslist.data.VideoSeriesListType
import com.mellatro.academia.util.observer.event.SelectBottomNavigationEvent
import com.trello.rxlifecycle3.components.support.RxFragment
import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Deep links: web URLs converted to the np-academia scheme, and the router's branches. */
class UrlsTest : AppTestBase() {

    @Test
    fun webUrlsConvertToTheAppScheme() {
        // Cases: the www host is also accepted, "movies" maps to moocs, singular "user" maps to
        // users, news goes to the mellatro scheme, and a non-numeric id, an extra path segment,
        // the bare root or another host all give null.
        mapOf(
            "https://mediasite.example/academia/events" to "np-academia://events",
            "https://www.mediasite.example/academia/events/12" to "np-academia://events/12",
            "https://mediasite.example/academia/moocs/5" to "np-academia://moocs/5",
            "https://mediasite.example/academia/movies" to "np-academia://moocs",
            "https://mediasite.example/academia/professors/3" to "np-academia://professors/3",
            "https://mediasite.example/user/9" to "np-academia://users/9",
            "https://mediasite.example/news/4" to "mellatro://news/4",
            "https://mediasite.example/academia/event-movies/8" to "np-academia://event-movies/8",
            "https://mediasite.example/academia/books/2" to "np-academia://books/2",
            "https://mediasite.example/academia/events/abc" to null,
            "https://mediasite.example/academia/events/1/apply" to null,
            "https://mediasite.example/academia" to null,
            "https://other.example/academia/events/1" to null
        ).forEach { (web, app) -> assertEquals(web, app, Uri.parse(web).convCustomScheme()?.toString()) }
    }

    @Test
    fun routerOpensTheScreenTheUriNames() {
        val f = hostFragment()
        val params: UriParams by appKodein.instance()
        val started = shadowOf(RuntimeEnvironment.getApplication())

        // Series id 12 is read as a Long and episode 3 as an Int from the path segments.
        Uri.parse("np-academia://moocs/12/play/3").goto_(params, f)
        started.nextStartedActivity.let {
            assertEquals(VideoSeriesActivity::class.java.name, it.component!!.className)
            assertEquals(12L, it.getLongExtra("video-series-id", 0))
            assertEquals(3, it.getIntExtra("video-episode-num", 0))
        }
        // With no id, event-movies opens the list with type EVENT_ARCHIVE, sent as its ordinal.
        Uri.parse("np-academia://event-movies").goto_(params, f)
        started.nextStartedActivity.let {
            assertEquals(VideoSeriesListActivity::class.java.name, it.component!!.className)
            assertEquals(VideoSeriesListType.EVENT_ARCHIVE.ordinal, it.getIntExtra("type", -1))
        }
        // no professor id: the professors tab is selected instead of a screen
        val bus = params.bus.toObservable().test()
        Uri.parse("np-academia://professors").goto_(params, f)
        waitFor { bus.valueCount() > 0 }
        bus.assertValue(SelectBottomNavigationEvent(BottomMenuItem.PROFESSORS))

        var failed: Throwable? = null
        // For the mellatro scheme, goto_ only calls the error callback and starts nothing.
        Uri.parse("mellatro://news/1").goto_(params, f) { failed = it }
        assertNotNull(failed)
        assertNull(started.nextStartedActivity)
    }

    @Test
    fun usersUriWithTicketInItsPathOpensTheProfile() {
        val self = signUp()
        val params: UriParams by appKodein.instance()
        val started = shadowOf(RuntimeEnvironment.getApplication())

        // The extra "ticket" segment after the uid still leads to the profile.
        Uri.parse("np-academia://users/${self.uid}/ticket").goto_(params, hostFragment())

        // Peek waits without consuming, so the next line can still take the intent.
        waitFor { started.peekNextStartedActivity() != null }
        assertEquals(ProfileActivity::class.java.name, started.nextStartedActivity.component!!.className)
    }

    private fun hostFragment(): RxFragment {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow adds the fragment synchronously, so it is attached before goto_ uses it.
        return HostFragment().also { activity.supportFragmentManager.beginTransaction().add(it, "f").commitNow() }
    }
}

// the synthetics plugin adds its view cache twice to a fragment made in the tests
@ContainerOptions(cache = CacheImplementation.NO_CACHE)
class HostFragment : RxFragment()
