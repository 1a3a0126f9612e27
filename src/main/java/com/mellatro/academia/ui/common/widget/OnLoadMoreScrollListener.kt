/*
 * Turns scroll callbacks into paging requests. onScrolled sets loading before it calls onLoadMore,
 * and only clearLoading resets it, so callers must clear the flag after each load.
 */
package com.mellatro.academia.ui.common.widget

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 末尾までの残りアイテム数がvisibleThreshold以下になったら一度だけ[onLoadMore]を実行する。
 * ロード中は新規ロードを走らせず、[clearLoading]で解除するまで待つ。
 */
abstract class OnLoadMoreScrollListener(
        private val visibleThreshold: Int = 5
) : RecyclerView.OnScrollListener() {
    private var loading: Boolean = false

    abstract fun onLoadMore(totalItemCount: Int)

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // The cast is unchecked, so the list must use a LinearLayoutManager or a subclass of it.
        val layoutManager = (recyclerView.layoutManager as LinearLayoutManager)
        val totalItemCount = layoutManager.itemCount
        // For example, with 20 items and threshold 5, last visible position 15 gives 20 <= 20, so
        // loading starts; position 14 gives 20 <= 19, so it does not.
        if (!loading && totalItemCount <= (layoutManager.findLastVisibleItemPosition() + visibleThreshold)) {
            loading = true
            onLoadMore(totalItemCount)
        }
    }

    fun isLoading(): Boolean = loading

    fun clearLoading() {
        loading = false
    }
}
