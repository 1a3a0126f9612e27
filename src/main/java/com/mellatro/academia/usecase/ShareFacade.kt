/*
 * Declared as operator invoke, so an instance is called like a function: share(activity, item) or
 * share(fragment, item).
 */
package com.mellatro.academia.usecase

import android.app.Activity
import androidx.fragment.app.Fragment
import com.mellatro.academia.model.Shareable

interface ShareFacade {

    operator fun invoke(activity: Activity, shareable: Shareable)

    operator fun invoke(fragment: Fragment, shareable: Shareable)
}
