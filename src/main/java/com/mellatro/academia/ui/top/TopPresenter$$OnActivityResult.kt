package com.mellatro.academia.ui.top

import android.content.Intent

import onactivityresult.internal.IOnActivityResult

open class `TopPresenter$$OnActivityResult`<T: TopPresenter>: IOnActivityResult<T> {
    override fun onResult(presenter: T, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return when(requestCode){
            // Results for request code 4 refresh the user's own info
            4 -> {
                presenter.onResult()
                true
            }
            else -> {
                false
            }
        }
    }
}
