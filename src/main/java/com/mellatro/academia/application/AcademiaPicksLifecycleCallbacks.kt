/*
 * Tracks whether the app is in the foreground by counting activity start and stop callbacks. It
 * fires onVisible once when started first exceeds stopped, and onInvisible when the two counts
 * meet again. Resume and pause events are passed to the Adjust SDK on every activity.
 */
package com.mellatro.academia.application

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.adjust.sdk.Adjust

internal class AcademiaPicksLifecycleCallbacks(
  private val onVisible: (() -> Unit)?,
  private val onInvisible: (() -> Unit)?
) : Application.ActivityLifecycleCallbacks {

  /**
   * The counters are never reset, so only their difference tells how many activities are currently
   * started.
   */
  private var started = 0
  private var stopped = 0
  private var isApplicationVisible: Boolean = false

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    // nop
  }

  override fun onActivityStarted(activity: Activity) {
    ++started
    // For example, the first start gives 1 > 0 and fires onVisible. A second activity starting
    // gives 2 > 0, but the flag is already true, so nothing fires again.
    if (started > stopped) {
      if (!isApplicationVisible) {
        isApplicationVisible = true
        onVisible?.invoke()
      }
    }
  }

  override fun onActivityResumed(activity: Activity) {
    Adjust.onResume()
  }

  override fun onActivityPaused(activity: Activity) {
    Adjust.onPause()
  }

  override fun onActivityStopped(activity: Activity) {
    ++stopped
    // Equal counts mean every started activity has stopped; for example, 2 started and 2 stopped
    // sends the app to the background.
    if (stopped == started) {
      isApplicationVisible = false
      onInvisible?.invoke()
    }
  }

  override fun onActivitySaveInstanceState(
    activity: Activity,
    outState: Bundle
  ) {
    // nop
  }

  override fun onActivityDestroyed(activity: Activity) {
    // nop
  }
}
