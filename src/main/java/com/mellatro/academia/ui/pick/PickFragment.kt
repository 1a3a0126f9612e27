/*
 * Shows a screen where the signed-in user writes a comment about a URL and posts it through a
 * PickPresenter. On view creation, the saved Pikkel state is restored first, then the URL and user
 * are set, then the presenter is built and the views are wired. The input field stays hidden
 * behind a hint until the hint is tapped. Each edit refreshes a length counter and enables the
 * toolbar's post button only for 1 to 1000 characters. A successful post finishes the host
 * activity, and a failure fills an error view.
 */
package com.mellatro.academia.ui.pick

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button

import androidx.core.os.bundleOf
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry

import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.toHtml
import com.mellatro.academia.extension.toNPRoundedUserIcon
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.PickResult
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxFragment

import kotlinx.android.synthetic.main.fragment_pick.*

import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class PickFragment : RxFragment(), Pikkel by PikkelDelegate(), ErrorHandler by ErrorHandlerDelegate(),
        PickContract.View, TextWatcher {
    override val kodein by kodein()

    private val imageFacade by instance<ImageFacade>()
    private val manager by instance<AcademiaUserManager>()

    private lateinit var presenter: PickContract.Presenter

    /**
     * Both values are Pikkel state delegates, so saveInstanceState and restoreInstanceState carry
     * them across recreation; url starts empty.
     */
    private var url by state("")
    private var user by state<User?>(null)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            container?.inflate(R.layout.fragment_pick)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must run before initArgument, because on recreation url keeps its restored value
        // and the arguments are not read again.
        restoreInstanceState(savedInstanceState)
        initArgument(savedInstanceState)
        initPresenter()
        initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * The counter is updated from inputEdit's text, not the editable parameter; for example, 995
     * characters shows the counter in caution format and keeps posting enabled.
     */
    override fun afterTextChanged(editable: Editable?) {
        if (inputEdit.text.isNotEmpty()) {
            textCount.show()
        } else {
            textCount.gone()
        }
        setLengthCount(inputEdit.text.length)
        checkCanPost(inputEdit.text.length)

        // Extra text is not cut off; with 1005 characters, the range 1000 to 1005 is selected so
        // the user can delete it.
        if (inputEdit.text.length > COMMENT_MAX_LENGTH) {
            // 範囲外の入力があった場合、maxまで保持して残りをselectする
            inputEdit.setSelection(COMMENT_MAX_LENGTH, inputEdit.text.length)
        }
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    override fun showProgress() {
    }

    override fun hideProgress() {
    }

    override fun onComplete(result: PickResult) {
        requireActivity().finish()
    }

    override fun onFailed(error: HttpErrorResponse) {
        // The lambda receives the message from showError, reveals genericError and puts the
        // message in emptyTitle.
        showError(container, error, {
            genericError.show()
            emptyTitle.text = it
        })
    }

    private fun initArgument(savedInstanceState: Bundle?) {
        // The URL is taken from the arguments only on first creation, but user is read from
        // manager.self every time.
        savedInstanceState ?: run {
            arguments?.let {
                url = it.getString(KEY_URL, "")
            }
        }

        user = manager.self
    }

    private fun initPresenter() {
        presenter = PickPresenter(this)
    }

    private fun initUIComponents() {
        hintText.show()
        inputEdit.gone()

        hintText.setOnNotTwiceClickListener {
            appearInputLayout()
        }

        user?.let {
            userIcon.load(imageFacade, it.displayIcon?.toNPRoundedUserIcon())
            userName.text = it.displayName
            post.text = it.displayTitle
        }

        toolbar.apply {
            setTitle(getString(R.string.pickTitle))
            showSpecifiedLeftButton(R.drawable.ic_close) {
                activity?.onBackPressed()
            }
            showRightButton(R.string.post) {
                // Post
                presenter.pick(url, inputEdit.text.toString())
            }
        }
        inputEdit.addTextChangedListener(this)
    }

    private fun appearInputLayout() {
        inputEdit.show()
        hintText.gone()

        inputEdit.requestFocus()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Below 990 the counter uses plain text; from 990 to 1000 it uses the caution HTML format;
     * above 1000 it uses the alert format. For example, 990 gives caution and 1001 gives alert.
     */
    private fun setLengthCount(lengthCount: Int) {
        if (lengthCount < COMMENT_CAUTION_LENGTH) {
            textCount.text = getString(R.string.format_comment_count, lengthCount, COMMENT_MAX_LENGTH)
        } else if (COMMENT_CAUTION_LENGTH <= lengthCount && COMMENT_MAX_LENGTH >= lengthCount) {
            textCount.text = getString(R.string.format_comment_count_caution, lengthCount, COMMENT_MAX_LENGTH).toHtml()
        } else {
            textCount.text = getString(R.string.format_comment_count_alert, lengthCount, COMMENT_MAX_LENGTH).toHtml()
        }
    }

    private fun checkCanPost(lengthCount: Int) {
        // Both empty text and 1001 or more characters disable posting, so presenter.pick is
        // reachable only for 1 to 1000 characters.
        val canPost = (!inputEdit.text.isNullOrEmpty() && lengthCount <= COMMENT_MAX_LENGTH)
        toolbar.findViewById<Button>(R.id.rightButton).isEnabled = canPost
    }

    private lateinit var registry: LifecycleRegistry

    /**
     * On the first call, the fragment's own lifecycle is cast to LifecycleRegistry and cached;
     * later calls return the cached instance.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (!::registry.isInitialized) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    companion object {
        private const val COMMENT_CAUTION_LENGTH = 990
        private const val COMMENT_MAX_LENGTH = 1000

        private const val KEY_URL = "url"

        /**
         * The URL is stored under KEY_URL, which initArgument reads back on first creation.
         */
        fun create(url: String): PickFragment = PickFragment().apply { arguments = bundleOf(KEY_URL to url) }
    }
}
