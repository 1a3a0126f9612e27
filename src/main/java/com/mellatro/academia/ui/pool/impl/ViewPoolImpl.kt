/*
 * Implements ViewPool by building a new RecycledViewPool on every call. No pool is kept or shared
 * between callers, so each caller gets its own.
 */
package com.mellatro.academia.ui.pool.impl

import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.ui.pool.ViewPool

class ViewPoolImpl : ViewPool {

    /**
     * 授業動画一覧のViewプール
     */
    override fun provideVideoList(): RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool()

    /**
     * マイリストのViewプール
     */
    override fun provideMyList(): RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool()
}
