package com.mellatro.academia.ui.common.widget

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 末尾までの残りアイテム数が第二引数以下になったら一度だけロードを実行する。
 * ロード中は新規ロードを走らせず、[clearLoading]で解除するまで待つ。
 */
class FixOnLoadMoreScrollListener(
        private val onLoadMore: ((totalItemsCount: Int) -> Unit),
        private val visibleThreshold: Int = 5  // The minimum amount of items to have below your current scroll position before loading more.
) : RecyclerView.OnScrollListener() {
    var isLoading: Boolean = false
        private set
    private var totalItemCount: Int = 0
    private var lastVisibleItem: Int = 0

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // This cast requires a LinearLayoutManager or a subclass of it.
        val layoutManager = (recyclerView.layoutManager as LinearLayoutManager)
        totalItemCount  = layoutManager.itemCount
        lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        // Example: with 20 items, a threshold of 5 and last visible position 15, 20 <= 20 fires
        // onLoadMore(20). It stays blocked until clearLoading().
        if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
            isLoading = true
            onLoadMore(totalItemCount)
        }
    }

    /**
     * Callers must call this when a load ends, or no further loads will fire.
     */
    fun clearLoading() {
        isLoading = false
    }
}
