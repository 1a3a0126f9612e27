package com.mellatro.academia.events

import com.mellatro.academia.AppTestBase
import com.mellatro.academia.R
import com.mellatro.academia.appKodein
import com.mellatro.academia.await
import com.mellatro.academia.signUp

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.model.User
import com.mellatro.academia.usecase.UserFacade
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Set-up shared by the event, profile and professor tests: a signed-in member, screens started from intents, texts on screen. */
internal fun AppTestBase.member(): User {
    val self = signUp()
    AppTestBase.server.store.user(self.uid)!!.role = "MEMBER"
    val users: UserFacade by appKodein.instance()
    await(users.updateAuthUser().test()).assertComplete()
    return self
}

internal fun <A : Activity> AppTestBase.launch(type: Class<A>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), type)): A =
    Robolectric.buildActivity(type, intent).setup().get().also { settle() }

/** The activity the screen asked to start, started itself. */
internal fun AppTestBase.follow(from: Activity): Activity {
    val next = shadowOf(from).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity!!
    return launch(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
}

internal fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

internal fun Activity.texts() = texts(window.decorView)

/** Scrolls the first RecyclerView to the end, laying out every row on the way. */
internal fun AppTestBase.scrollAll(a: Activity, list: RecyclerView = a.window.decorView.find<RecyclerView>()!!) {
    repeat(5) { list.scrollToPosition((list.adapter?.itemCount ?: 1) - 1); settle() }
}

internal inline fun <reified V : View> View.find(): V? = find(V::class.java)

@Suppress("UNCHECKED_CAST")
internal fun <V : View> View.find(type: Class<V>): V? = when {
    type.isInstance(this) -> this as V
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
    else -> null
}

/** Clicks the nearest clickable view holding [text]. */
internal fun Activity.clickText(text: String) {
    fun walk(v: View): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text?.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { walk(v.getChildAt(it)) }
        else -> null
    }
    var v: View? = walk(window.decorView) ?: error("no '$text' in ${texts()}")
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    v!!.performClick()
}

/** An event added to the stand-in's stored events for one test (removed by [dropEvent]); days are from today. */
@Suppress("UNCHECKED_CAST")
internal fun addEvent(id: Long, capacity: Long = 5, type: String = "IMMEDIATE", start: Long = 30, close: Long = 20, description: String = "Talk") {
    val e = mapOf("id" to id, "title" to "Event $id", "speakers" to listOf(101L), "owners" to emptyList<Long>(), "start" to start, "time" to "19:00", "hours" to 2L,
        "label" to "seminar", "venue" to "Hall", "address" to "1-2-3 Roppongi", "lat" to 35.66, "lng" to 139.73, "description" to description,
        "forms" to listOf(mapOf("id" to id * 10, "type" to type, "charge" to 0L, "capacity" to capacity, "open" to -5L, "close" to close, "due" to close - 1)),
        "participants" to emptyList<Long>())
    (AppTestBase.server.store.events as MutableList<Map<String, Any?>>) += e
}

@Suppress("UNCHECKED_CAST")
internal fun dropEvent(id: Long) = with(AppTestBase.server.store) {
    (events as MutableList<Map<String, Any?>>).removeIf { it["id"] == id }
    apps.removeIf { it.event == id }
}

internal fun AppTestBase.event(id: Long): com.mellatro.academia.model.Event {
    val events: com.mellatro.academia.usecase.EventFacade by appKodein.instance()
    return await(events.get(id).test()).values().single()
}

/** The event screen as EventActivity.start opens it. */
internal fun AppTestBase.openEvent(id: Long) = launch(com.mellatro.academia.ui.event.EventActivity::class.java,
    Intent(RuntimeEnvironment.getApplication(), com.mellatro.academia.ui.event.EventActivity::class.java).putExtra("event", event(id)).putExtra("clear", false))

/** Scrolls the screen's list until a row holding a view with [id] is laid out, and returns that view. */
internal fun AppTestBase.findInList(a: Activity, id: Int): View {
    val list = a.window.decorView.find<RecyclerView>()!!
    for (i in 0 until (list.adapter?.itemCount ?: 0)) {
        list.scrollToPosition(i); settle()
        list.layoutManager!!.findViewByPosition(i)?.findViewById<View>(id)?.let { return it }
    }
    error("no view ${a.resources.getResourceEntryName(id)}")
}

/** Applies to the event's first form through the app's facade, as the apply screen does. */
internal fun AppTestBase.apply(id: Long) {
    val events: com.mellatro.academia.usecase.EventFacade by appKodein.instance()
    val c = await(events.begin(id, id * 10).test()).values().single()
    await(events.commit(id, id * 10, c.id!!, c.token!!).test()).assertComplete()
}

internal fun appStatus(event: Long, user: User) = AppTestBase.server.store.apps.last { it.event == event && it.user == user.uid }.status

internal fun rowCount(a: Activity) = a.window.decorView.find<RecyclerView>()!!.adapter!!.itemCount

/** Clicks the nearest clickable view holding [text] under [root]. */
internal fun clickText(root: View, text: String) {
    fun walk(v: View): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text?.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { walk(v.getChildAt(it)) }
        else -> null
    }
    var v: View? = walk(root) ?: error("no '$text' in ${texts(root)}")
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    v!!.performClick()
}

/** A bare fragment to route deep links from, as a screen of the app does. */
@kotlinx.android.extensions.ContainerOptions(cache = kotlinx.android.extensions.CacheImplementation.NO_CACHE)
class EventsHostFragment : com.trello.rxlifecycle3.components.support.RxFragment()

internal fun AppTestBase.hostFragment(): Pair<Activity, EventsHostFragment> {
    val host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
    return host to EventsHostFragment().also { host.supportFragmentManager.beginTransaction().add(it, "f").commitNow() }
}

/** Texts of every row of the screen's list, row by row, scrolling each into view. */
internal fun AppTestBase.rowTexts(a: Activity): List<List<String>> {
    val list = a.window.decorView.find<RecyclerView>()!!
    return (0 until list.adapter!!.itemCount).map { i ->
        list.scrollToPosition(i); settle()
        list.layoutManager!!.findViewByPosition(i)?.let { texts(it) }.orEmpty()
    }
}

/** Scrolls the screen's list to the row holding [text] and clicks it. */
internal fun AppTestBase.clickRow(a: Activity, text: String) {
    val list = a.window.decorView.find<RecyclerView>()!!
    val i = rowTexts(a).indexOfFirst { text in it }
    check(i >= 0) { "no row '$text'" }
    list.scrollToPosition(i); settle()
    clickText(list.layoutManager!!.findViewByPosition(i)!!, text)
}

/** Like waitFor, but lets the fake clock run, so frames (layout) and delayed messages (Picasso's batches) happen too. */
internal fun AppTestBase.settle(seconds: Int = 15, done: () -> Boolean = { true }) =
    waitFor(seconds) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); done() }
