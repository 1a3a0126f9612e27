// Stand-in for kodein-di-framework-android-support 6.x (served only at 5.3.0 and 7.x): the same calls, passed to kodein-di-framework-android-x 6.3.1.
package org.kodein.di.android.support

import android.app.Application
import androidx.fragment.app.Fragment
import org.kodein.di.android.x.androidXModule
import org.kodein.di.android.x.closestKodein as androidXClosestKodein
import org.kodein.di.android.x.kodein as androidXKodein

fun androidSupportModule(app: Application) = androidXModule(app)

fun Fragment.kodein() = androidXKodein()

fun Fragment.closestKodein() = androidXClosestKodein()

@JvmName("kodeinOf")
fun kodein(fragment: Fragment) = fragment.androidXKodein()

@JvmName("closestKodeinOf")
fun closestKodein(fragment: Fragment) = fragment.androidXClosestKodein()
