package com.mellatro.academia

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (`mvn -B test -Dtest=AppStart`): starts the manifest's launcher
 * against the stand-in server, follows the activities it opens, and prints the one on screen
 * with the texts it shows. (No picture of it: Robolectric draws natively only where its
 * native runtime has the machine's library, and the pinned 1.0.19 has none for Arm Linux.)
 */
class AppStart : AppTestBase() {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity = start(launch)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null || activity.isFinishing.not() }
        while (true) {
            waitFor { true }
            val next = shadowOf(activity).nextStartedActivity ?: break
            activity = start(next)
        }
        waitFor { true }
        println("On screen: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  $it") }
    }

    private fun start(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
