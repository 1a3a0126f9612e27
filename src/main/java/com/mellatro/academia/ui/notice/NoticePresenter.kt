package com.mellatro.academia.ui.notice

import android.content.Context
import android.net.Uri

import androidx.recyclerview.widget.RecyclerView

import com.mellatro.academia.extension.UriParams
import com.mellatro.academia.extension.goto_
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.model.Notification
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.common.widget.OnLoadMoreScrollListener
import com.mellatro.academia.usecase.NotificationFacade
import com.mellatro.academia.usecase.TrackerFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.tracking.log.Browse
import com.mellatro.academia.util.tracking.log.param.Display
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.fragment_notice.list

import org.kodein.di.Kodein
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class NoticePresenter(private val view: NoticeFragment): OnLoadMoreScrollListener(), NoticeContract.Presenter {

    override val kodein: Kodein by kodein(view)
    private val notificationFacade: NotificationFacade by instance()
    private val trackerFacade: TrackerFacade by instance()

    private val context: Context by instance()
    private val parser: JsonParser by instance()
    private val uriParams: UriParams by instance()

    private lateinit var adapter: NoticeAdapter
    private var paginatable: Paginatable<Notification>? = null

    override fun initList() {
        view.list.run {
            overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            layoutManager = NoInitScrollLinearLayoutManager(this@NoticePresenter.context)
        }
        adapter = NoticeAdapter(context).apply {
            setInformationClickCallback { url ->
                url?.takeIf { it.isNotEmpty() } ?.let { urlStr ->
                    Uri.parse(urlStr).goto_(uriParams, view, { error ->
                        view.onFailed(error.toHttpError(parser))
                    })
                }
            }
        }

        view.list.adapter = adapter
        view.list.addOnScrollListener(this)
        trackerFacade.send(Browse(Display.NOTICE))
    }

    override fun showGenericError(message: String) {
        adapter.showGenericError(message)
    }

    override fun onLoadMore(totalItemCount: Int) {
        if (paginatable == null) return
        if (paginatable?.nextCursor != null) {
            view.list.post {
                adapter.addLoading()
            }
            val param = PageRequestParam(from = paginatable?.nextCursor)
            getNotifications(param)
        } else {
            clearLoading()
        }
    }

    override fun getNotifications(param: PageRequestParam) {
        if (param.from.isNullOrEmpty()) {
            adapter.addTitle()
        }
        notificationFacade.get(param)
            .bindToLifecycle(view)
            .withProgress(view, param)
            .subscribeBy(
                onError = {
                    if (isLoading()) {
                        adapter.removeLoadingIfNeeded()
                        clearLoading()
                    }
                    view.onFailed(it.toHttpError(parser))
                },
                onSuccess = {
                    if (param.from.isNullOrEmpty()) {
                        updateUnreadCount()
                    }

                    if (isLoading()) {
                        adapter.removeLoadingIfNeeded()
                        clearLoading()
                    }
                    paginatable = it
                    adapter.addNotifications(it)
                }
            )
    }

    override fun refresh() {
        val param = PageRequestParam()
        notificationFacade.get(param)
            .bindToLifecycle(view)
            .withProgress(view, param)
            .subscribeBy(
                onError = {
                    view.onFailed(it.toHttpError(parser))
                },
                onSuccess = {
                    updateUnreadCount()
                    adapter.clearContents()
                    paginatable = it
                    adapter.addNotifications(it)
                }
            )
    }

    override fun refreshIfNeeded() {
        if (adapter.getUnreadCount() == 0) {
            refresh()
        }
    }

    private fun updateUnreadCount() {
        notificationFacade.updateStatus()
            .bindToLifecycle(view)
            .subscribeBy(
                onError = {
                    view.onFailed(it.toHttpError(parser))
                },
                onComplete = { }
            )
    }

    override fun onDestroy() {

    }

    override fun onPause() {

    }

    override fun onResume() {

    }
}
