/*
 * Drives the push settings screen: sets up the fragment's toolbar and list, loads topics from
 * PushNotificationFacade into a PushSettingAdapter, and sends the adapter's paramTopics back
 * through the facade when the fragment pauses. Dependencies come from the Kodein container found
 * through the fragment. Both requests are bound to the fragment's lifecycle, show progress and
 * report failures to the fragment's onFailed. The adapter is lateinit, so initList must run before
 * getCategories, showGenericError or onPause.
 */
package com.mellatro.academia.ui.settings.pushSetting

import android.content.Context
import android.view.View
import com.mellatro.academia.R
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.model.PushNotificationTopic
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.usecase.PushNotificationFacade
import com.mellatro.academia.util.json.JsonParser
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.fragment_push_setting.*
import org.kodein.di.Kodein
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class PushSettingPresenter(private val view: PushSettingFragment) : PushSettingContract.Presenter {

    /**
     * The fields below are resolved from this container when first read.
     */
    override val kodein: Kodein by kodein(view)
    private val topicFacade: PushNotificationFacade by instance()
    private val context: Context by instance()
    private val parser: JsonParser by instance()
    private lateinit var adapter: PushSettingAdapter

    override fun onResume() {
    }

    override fun onPause() {
        // Throws if initList has not yet created the adapter.
        applySetting(adapter.paramTopics)
    }

    override fun onDestroy() {
    }

    override fun initToolbar() {
        view.pushSettingToolbar.run {
            showBackButton { view.onBackPressed() }
            setTitle(view.getString(R.string.setting_push))
        }
    }

    override fun showGenericError(message: String) {
        adapter.showGenericError(message)
    }

    override fun initList() {
        view.list.overScrollMode = View.OVER_SCROLL_NEVER
        view.list.layoutManager = NoInitScrollLinearLayoutManager(context)

        adapter = PushSettingAdapter(context)
        view.list.adapter = adapter
    }

    override fun getCategories() {
        topicFacade.get()
                .bindToLifecycle(view)
                .withProgress(view)
                .subscribeBy(onError = {
                    view.onFailed(it.toHttpError(parser))
                }, onSuccess = {
                    adapter.initSetting(it.toMutableList())
                })
    }

    private fun applySetting(topics: List<PushNotificationTopic>) {
        // An empty list sends no request at all.
        if (topics.isEmpty()) {
            return
        }

        topicFacade.apply(topics)
                .bindToLifecycle(view)
                .withProgress(view)
                .subscribeBy(
                        onError = {
                            view.onFailed(it.toHttpError(parser))
                        },
                        onComplete = {
                            // do nothing
                        })
    }
}
