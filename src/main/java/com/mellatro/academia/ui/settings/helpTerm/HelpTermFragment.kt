/*
 * Shows the help and terms screen as a list built by HelpTermAdapter, with a back button and a
 * title on the toolbar. The layout is inflated in onCreateView, and the list, adapter and click
 * callback are wired in onResume. Tapping a row maps its RowType to a page address and a title and
 * passes both to SimpleWebView. Types without a page, such as MARGIN, do nothing.
 */
package com.mellatro.academia.ui.settings.helpTerm

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.settings.helpTerm.data.HelpTermRow
import com.mellatro.academia.ui.web.SimpleWebView
import com.trello.rxlifecycle3.components.support.RxFragment
import kotlinx.android.synthetic.main.fragment_help_term.*

class HelpTermFragment : RxFragment() {

    companion object {

        fun create(): HelpTermFragment {
            return HelpTermFragment()
        }
    }

    // Assigned in initUIComponents, so it must not be read before the first onResume.
    private lateinit var adapter: HelpTermAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a parent container, no view is inflated and the fragment has no UI.
        if (container == null) return null
        return container.inflate(R.layout.fragment_help_term)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the adapter and click callback are rebuilt each time the
        // fragment returns to the foreground.
        initUIComponents()
    }

    private fun initUIComponents() {
        adapter = HelpTermAdapter(requireContext())
        adapter.initList()
        adapter.setOnClickItemCallback {
            // Rows without a page (e.g. MARGIN) are not clickable targets
            val url = when (it) {
                HelpTermRow.RowType.TERM_OF_SERVICE -> Uri.parse("https://service.example/policy/user-agreement-ja/")
                HelpTermRow.RowType.POLICY -> Uri.parse("https://service.example/policy/privacy-policy-ja/")
                HelpTermRow.RowType.COMMERCIAL_TRANSACT -> Uri.parse("https://service.example/policy/legal-information-ja/index.html")
                HelpTermRow.RowType.LICENSE -> Uri.parse("file:///android_asset/licenses.html")
                else -> return@setOnClickItemCallback
            }
            // Uses the same four types as the address switch, so any type that got an address also
            // gets a title. For LICENSE, the page comes from the app's bundled assets and the
            // title from R.string.license.
            val title = when(it) {
                HelpTermRow.RowType.TERM_OF_SERVICE -> getString(R.string.term_of_service_title)
                HelpTermRow.RowType.POLICY -> getString(R.string.personal_protection_policy_title)
                HelpTermRow.RowType.COMMERCIAL_TRANSACT -> getString(R.string.specified_commercial_transactions_title)
                HelpTermRow.RowType.LICENSE -> getString(R.string.license)
                else -> return@setOnClickItemCallback
            }
            SimpleWebView.start(this, url, title)
        }
        list.overScrollMode = View.OVER_SCROLL_NEVER
        list.layoutManager = NoInitScrollLinearLayoutManager(requireContext())
        list.adapter = adapter
        toolbar.showBackButton { activity?.onBackPressed() }
        toolbar.setTitle(
            getString(R.string.setting_help_term_and_service)
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
