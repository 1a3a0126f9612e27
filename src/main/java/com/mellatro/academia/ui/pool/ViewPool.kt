/*
 * Lets the two list screens obtain RecyclerView view pools without knowing whether a pool is
 * created fresh or reused.
 */
package com.mellatro.academia.ui.pool

import androidx.recyclerview.widget.RecyclerView

interface ViewPool {

    /**
     * 授業動画一覧のViewプール
     */
    fun provideVideoList(): RecyclerView.RecycledViewPool

    /**
     * マイリストのViewプール
     */
    fun provideMyList(): RecyclerView.RecycledViewPool
}
