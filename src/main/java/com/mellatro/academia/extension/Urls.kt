/*
 * Recognises app-scheme URIs by scheme, host and path, converts links on the media site into that
 * scheme, and opens the matching screen from an RxFragment. Boolean extension properties classify
 * a Uri, and id, secondId and eventId pull numbers out of it. goto_ tests the properties in a
 * fixed order and calls one private helper, passing those numbers and the facades, bus and user
 * manager held in UriParams. Helpers that need data fetch it through a facade, bind the request to
 * the fragment's lifecycle, show progress when the fragment is Progressable, and pass errors to
 * the optional onFailed callback. goto_ hands every http or https URI to the browser, so a web
 * link reaches an in-app screen only if convCustomScheme has first turned it into an app URI.
 */
package com.mellatro.academia.extension

import android.content.Intent
import android.net.Uri
import android.util.AndroidRuntimeException

import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.TransitionType
import com.mellatro.academia.ui.common.Progressable
import com.mellatro.academia.ui.event.EventActivity
import com.mellatro.academia.ui.eventlist.EventListActivity
import com.mellatro.academia.ui.eventlist.MyEventListActivity
import com.mellatro.academia.ui.eventlist.data.EventListType
import com.mellatro.academia.ui.professor.ProfessorActivity
import com.mellatro.academia.ui.profile.ProfileActivity
import com.mellatro.academia.ui.top.data.BottomMenuItem
import com.mellatro.academia.ui.videodetail.VideoDetailActivity
import com.mellatro.academia.ui.videoseries.VideoSeriesActivity
import com.mellatro.academia.ui.videoserieslist.VideoSeriesListActivity
import com.mellatro.academia.ui.videoserieslist.data.VideoSeriesListType
import com.mellatro.academia.ui.web.SimpleWebView
import com.mellatro.academia.usecase.EventFacade
import com.mellatro.academia.usecase.ProfessorsFacade
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.usecase.VideosFacade
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.SelectBottomNavigationEvent
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.rxkotlin.subscribeBy

import java.util.Locale

/**
 * The scheme is compared ignoring case, so HTTPS also matches, and a null scheme gives false.
 */
val Uri.isHttp: Boolean
    get() = this.scheme.equals("http", true) || this.scheme.equals("https", true)

val Uri.isAcademia: Boolean
    get() = this.scheme.equals("np-academia", true)

val Uri.isEvent: Boolean
    get() = this.isAcademia && !this.isTicket && this.host.equals("events", true)

val Uri.isEventMovies: Boolean
    get() = this.isAcademia && !this.isTicket && this.host.equals("event-movies", true)

val Uri.isBooks: Boolean
    get() = this.isAcademia && !this.isTicket && this.host.equals("books", true)

val Uri.isTicket: Boolean
    get() = this.isAcademia && path?.lowercase(Locale.US)?.contains("ticket") == true

val Uri.isUsers: Boolean
    get() = this.isAcademia && this.host.equals("users", true)

val Uri.isMovies: Boolean
    get() = this.isAcademia && this.host.equals("series", true) && path?.lowercase(Locale.US)?.contains("movies") == true

val Uri.isMoocs: Boolean
    get() = this.isAcademia && host.equals("moocs", true)

/**
 * Every moocs play URI also satisfies isMoocs, so goto_ has to test this property first or play
 * links would never reach it.
 */
val Uri.isMoocsPlay: Boolean
    get() = this.isAcademia && host.equals("moocs", true) && path?.lowercase(Locale.US)?.contains("play") == true

val Uri.isProfessors: Boolean
    get() = this.isAcademia && host.equals("professors", true)

val Uri.isMovieSeries: Boolean
    get() = (isAcademia && host.equals("on-demand-movies", true) && path?.lowercase(Locale.US)?.contains("series") == true)

val Uri.isStore: Boolean
    get() = this.isAcademia && this.host.equals("store", true)

/**
 * Only a substring of the host is checked, whatever the scheme, and a null host gives false.
 */
val Uri.isTheAcademia: Boolean
    get() = this.host?.contains("learningsite.example") ?: false

// First numeric path segment
val Uri.id: Long
    get() = this.path
            ?.split("/")
            ?.firstOrNull { it.isNumeric() }
            ?.toLong()
            ?: 0L

// Second numeric path segment
val Uri.secondId: Long
    get() = this.path?.split("/")
        ?.filter { it.isNumeric() }
        ?.getOrNull(1)
        ?.toLong()
        ?: 0L

/**
 * Reads the event-id query parameter; a missing parameter gives 0, the same no-number value that
 * id and secondId return.
 */
val Uri.eventId: Long
    get() = this.getQueryParameter("event-id")?.toLong() ?: 0L

/**
 * Only the first matching branch runs, so the order sets precedence: users before tickets, tickets
 * before events, moocs play before moocs. An id of 0 means the URI had no number. Most helpers
 * then open a list screen, but the profile and movie-detail helpers just return without calling
 * onFailed.
 */
fun Uri.goto_(params: UriParams, fragment: RxFragment, onFailed: ((Throwable) -> Unit)? = null) {
    when {
        this.isHttp -> gotoBrowser(fragment, this)
        this.isStore -> gotoStore(fragment)
        this.isBooks -> gotoBooks(fragment, this.id)
        this.isUsers -> gotoProfile(this.id, fragment, params.userFacade, onFailed)
        this.isTicket -> gotoTicket(this.id, params.eventFacade, params.manager, fragment, onFailed)
        this.isEvent -> gotoEvent(this.id, params.eventFacade, fragment, onFailed)
        this.isEventMovies -> gotoEventMovies(this.id, fragment)
        this.isMovieSeries -> gotoMovieSeries(this.id, fragment)
        this.isMoocsPlay -> gotoMovieSeriesPlay(this.id, this.secondId, fragment)
        this.isMoocs -> gotoMovieSeries(this.id, fragment)
        // Here id is the series and secondId is the video inside it.
        this.isMovies -> gotoMovieDetail(this.id, this.secondId, params.videosFacade, params.manager, fragment, onFailed)
        this.isProfessors -> gotoProfessors(this.id, params.bus, params.professorFacade, fragment, onFailed)
        else -> onFailed?.invoke(AndroidRuntimeException("Unknown URI"))
    }
}

/**
 * Hands the URI unchanged, as an ACTION_VIEW intent, to the Intent.start extension with the
 * fragment.
 */
private fun gotoBrowser(fragment: RxFragment, uri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW, uri)
    intent.start(fragment)
}

// Converts a web URL into the matching app scheme URI, or null when none applies
fun Uri.convCustomScheme(): Uri? {
    return this.convAcademiaEventScheme()
            ?: this.convAcademiaMoocScheme()
            ?: this.convAcademiaVideoScheme()
            ?: this.convAcademiaProfessorScheme()
            ?: this.convAcademiaUserScheme()
            ?: this.convNPNewsScheme()
            ?: this.convAcademiaEventMoviesScheme()
            ?: this.convAcademiaBooksScheme()
}

fun Uri.convAcademiaEventMoviesScheme(): Uri? {
    if (this.host?.endsWith("mediasite.example") != true) {
        return null
    }

    val pathSegments = this.pathSegments

    when {
        // Fewer than two segments cannot match any pattern, so this returns before any index is
        // read.
        pathSegments.size < 2 -> return null
        // Segment names are compared case-sensitively, unlike the host checks in the properties
        // above, which ignore case.
        pathSegments.size == 2 && pathSegments[0] == "academia" && pathSegments[1] == "event-movies" -> {
            return Uri.parse("np-academia://event-movies")
        }

        // Only a numeric third segment is copied into the app URI, so /academia/event-movies/abc
        // gives null.
        pathSegments.size == 3 && pathSegments[0] == "academia" && pathSegments[1] == "event-movies" && pathSegments[2].isNumeric() -> {
            return Uri.parse("np-academia://event-movies/${pathSegments[2]}")
        }
        else -> return null
    }
}

fun Uri.convAcademiaEventScheme(): Uri? {
    if (this.host?.endsWith("mediasite.example") != true) {
        return null
    }

    val pathSegments = this.pathSegments

    when {
        pathSegments.size < 2 -> return null
        pathSegments.size == 2 && pathSegments[0] == "academia" && pathSegments[1] == "events" -> {
            return Uri.parse("np-academia://events")
        }

        pathSegments.size == 3 && pathSegments[0] == "academia" && pathSegments[1] == "events" && pathSegments[2].isNumeric() -> {
            return Uri.parse("np-academia://events/${pathSegments[2]}")
        }
        else -> return null
    }
}

fun Uri.convAcademiaMoocScheme(): Uri? {
    if (this.host?.endsWith("mediasite.example") != true) {
        return null
    }

    val pathSegments = this.pathSegments

    when {
        pathSegments.size < 2 -> return null
        pathSegments.size == 2 && pathSegments[0] == "academia" && pathSegments[1] == "moocs" -> {
            return Uri.parse("np-academia://moocs")
        }

        pathSegments.size == 3 && pathSegments[0] == "academia" && pathSegments[1] == "moocs" && pathSegments[2].isNumeric() -> {
            return Uri.parse("np-academia://moocs/${pathSegments[2]}")
        }
        else -> return null
    }
}

fun Uri.convAcademiaVideoScheme(): Uri? {
    if (this.host?.endsWith("mediasite.example") != true) {
        return null
    }

    val pathSegments = this.pathSegments

    when {
        pathSegments.size < 2 -> return null
        // The bare /academia/movies path maps to the moocs list URI, not to a movies host.
        pathSegments.size == 2 && pathSegments[0] == "academia" && pathSegments[1] == "movies" -> {
            return Uri.parse("np-academia://moocs")
        }

        pathSegments.size == 3 && pathSegments[0] == "academia" && pathSegments[1] == "movies" && pathSegments[2].isNumeric() -> {
            return Uri.parse("np-academia://movies/${pathSegments[2]}")
        }
        else -> return null
    }
}

fun Uri.convAcademiaProfessorScheme(): Uri? {
    if (this.host?.endsWith("mediasite.example") != true) {
        return null
    }

    val pathSegments = this.pathSegments

    when {
        pathSegments.size < 2 -> return null
        pathSegments.size == 2 && pathSegments[0] == "academia" && pathSegments[1] == "professors" -> {
            return Uri.parse("np-academia://professors")
        }

        pathSegments.size == 3 && pathSegments[0] == "academia" && pathSegments[1] == "professors" && pathSegments[2].isNumeric() -> {
            return Uri.parse("np-academia://professors/${pathSegments[2]}")
        }
        else -> return null
    }
}

fun Uri.convAcademiaUserScheme(): Uri? {
    if (this.host?.endsWith("mediasite.example") != true) {
        return null
    }

    val pathSegments = this.pathSegments

    when {
        pathSegments.size == 2 && pathSegments[0] == "user" && pathSegments[1].isNumeric() -> {
            return Uri.parse("np-academia://users/${pathSegments[1]}")
        }
        else -> return null
    }
}

fun Uri.convNPNewsScheme(): Uri? {
    if (this.host?.endsWith("mediasite.example") != true) {
        return null
    }

    val pathSegments = this.pathSegments

    when {
        pathSegments.size == 2 && pathSegments[0] == "news" && pathSegments[1].isNumeric() -> {
            // This converter targets the mellatro scheme, not np-academia, so goto_() reports it
            // as an unknown URI.
            return Uri.parse("mellatro://news/${pathSegments[1]}")
        }
        else -> return null
    }
}

fun Uri.convAcademiaBooksScheme(): Uri? {
    if (this.host?.endsWith("mediasite.example") != true) {
        return null
    }

    val pathSegments = this.pathSegments

    when {
        pathSegments.size < 2 -> return null
        pathSegments.size == 2 && pathSegments[0] == "academia" && pathSegments[1] == "books" -> {
            return Uri.parse("np-academia://books")
        }

        pathSegments.size == 3 && pathSegments[0] == "academia" && pathSegments[1] == "books" && pathSegments[2].isNumeric() -> {
            return Uri.parse("np-academia://books/${pathSegments[2]}")
        }
        else -> return null
    }
}

private fun gotoBooks(fragment: RxFragment, id: Long) {
    // Books open as a web page in SimpleWebView rather than a native screen, and id 0 opens the
    // list page.
    val uri = if (id > 0) {
        Uri.parse("https://mediasite.example/academia/books/$id")
    } else {
        Uri.parse("https://mediasite.example/academia/books")
    }
    SimpleWebView.start(fragment, uri)
}

private fun gotoStore(fragment: RxFragment) {
    // The market scheme opens the store listing for this app's package id.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mellatro.academia"))
    intent.start(fragment)
}

private fun gotoProfile(id: Long, fragment: RxFragment, facade: UserFacade, error: ((Throwable) -> Unit)? = null) {
    // Without an id there is nothing to load, so this returns without calling error.
    if (id <= 0) {
        return
    }
    // bindToLifecycle ties the request to the fragment so that it is disposed at the matching
    // lifecycle event. The safe cast gives null when the fragment does not implement Progressable.
    facade.get(id)
            .bindToLifecycle(fragment)
            .withProgress(fragment as? Progressable)
            .subscribeBy(
                    onError = { error?.invoke(it) },
                    onSuccess = { ProfileActivity.start(fragment, it) }
            )
}

private fun gotoTicket(id: Long, facade: EventFacade, manager: AcademiaUserManager, fragment: RxFragment, error: ((Throwable) -> Unit)? = null) {
    // Without an event id, the user's own events with their ticket buttons open.
    if (id <= 0) {
        MyEventListActivity.start(fragment)
        return
    }
    // The full event is loaded first because the authority check runs on it.
    facade.get(id)
            .bindToLifecycle(fragment)
            .withProgress(fragment as? Progressable)
            .subscribeBy(
                    onError = { error?.invoke(it) },
                    onSuccess = {
                        if (it.hasAuthority(manager)) {
                            // Reached only when hasAuthority passes; otherwise the load ends with
                            // no screen and no call to error.
                            EventActivity.start(fragment, it, transitionType = TransitionType.TICKET)
                        }
                    }
            )
}

private fun gotoEvent(id: Long, facade: EventFacade, fragment: RxFragment, error: ((Throwable) -> Unit)? = null) {
    if (id > 0) {
        facade.get(id)
                .bindToLifecycle(fragment)
                .withProgress(fragment as? Progressable)
                .subscribeBy(
                        onError = { error?.invoke(it) },
                        onSuccess = {
                            EventActivity.start(fragment, it)
                        }
                )
    } else {
        EventListActivity.start(fragment, EventListType.NORMAL)
    }
}

private fun gotoMovieDetail(seriesID: Long, id: Long, videosFacade: VideosFacade, manager: AcademiaUserManager, fragment: RxFragment, error: ((Throwable) -> Unit)? = null) {
    // Both the series number and the video number must be present, otherwise nothing opens and
    // error is not called.
    if (id <= 0 || seriesID <= 0) {
        return
    }
    // The whole series is fetched and the video is picked from it by id, because
    // VideoDetailActivity takes both the series and the video.
    videosFacade.series(seriesID)
            .bindToLifecycle(fragment)
            .withProgress(fragment as? Progressable)
            .subscribeBy(
                    onError = { error?.invoke(it) },
                    onSuccess = {
                        val video = VideoSeries.getVideoById(id, it)
                        if (video != null) {
                            // The detail opens when the user has authority or the video has any
                            // free viewing entries; an unknown video id or no access ends
                            // silently.
                            if (video.hasAuthority(manager) || !video.freeViewing.isEmpty()) {
                                VideoDetailActivity.start(fragment, it, video)
                            }
                        }
                    }
            )
}

private fun gotoMovieSeriesPlay(id: Long, episode: Long, fragment: RxFragment) {
    if (id > 0) {
        // episode is secondId, which is 0 when the URI has only one number. toInt() keeps only the low
        // 32 bits of the Long.
        VideoSeriesActivity.start(fragment, id, episode.toInt())
    } else {
        // With no series id this falls back to the MOOC series list.
        VideoSeriesListActivity.start(fragment, VideoSeriesListType.MOOC)
    }
}

private fun gotoMovieSeries(id: Long, fragment: RxFragment) {
    if (id > 0) {
        VideoSeriesActivity.start(fragment, id)
    } else {
        VideoSeriesListActivity.start(fragment, VideoSeriesListType.MOOC)
    }
}

private fun gotoEventMovies(id: Long, fragment: RxFragment) {
    if (id > 0) {
        VideoSeriesActivity.start(fragment, id)
    } else {
        // Same as gotoMovieSeries except that the list fallback is the event archive instead of
        // the MOOC list.
        VideoSeriesListActivity.start(fragment, VideoSeriesListType.EVENT_ARCHIVE)
    }
}

private fun gotoProfessors(id: Long, bus: RxBus, professorFacade: ProfessorsFacade, fragment: RxFragment, error: ((Throwable) -> Unit)? = null) {
    if (id > 0) {
        professorFacade.get(id)
                .bindToLifecycle(fragment)
                .withProgress(fragment as? Progressable)
                .subscribeBy(
                        onError = { error?.invoke(it) },
                        onSuccess = { ProfessorActivity.start(fragment, it) }
                )
    } else {
        // With no professor id, no activity starts; a SelectBottomNavigationEvent for PROFESSORS
        // is posted on the bus, and its subscribers do the switch.
        bus.send(SelectBottomNavigationEvent(BottomMenuItem.PROFESSORS))
    }
}
