/*
 * Defines the view and presenter roles of the tag settings screen: the presenter fetches and
 * registers tags, while the view shows progress, refreshed tags, failures, completion, finishing
 * and lifecycle binding.
 */
package com.mellatro.academia.ui.settings.tags

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.Tag
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface TagSettingsContract {
    interface View : Progressable, KodeinAware {
        fun refreshTags(tags: List<Tag>)
        fun onFinish()
        fun onFailed(error: HttpErrorResponse)
        fun showComplete()

        fun bindLifecycle(observer: LifecycleObserver)
    }

    interface Presenter : KodeinAware {
        fun getTags()
        fun registerTags(id: Long, tagIds: List<Long>, showComplete: Boolean = false)
    }
}
