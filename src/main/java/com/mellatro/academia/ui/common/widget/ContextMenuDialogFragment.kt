/*
 * Shows a bottom-sheet menu whose rows come from a ContextMenuParam passed through the fragment
 * arguments. Each tap is turned into an event on the RxBus, and the sheet then dismisses itself.
 * onCreate must read the param before setupDialog builds the list, because the adapter is filled
 * from it. Video-quality rows also store the chosen quality ordinal in the key-value store before
 * the event goes out. A back press or outside tap is reported as a CANCEL row.
 */
package com.mellatro.academia.ui.common.widget

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.mellatro.academia.R
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.params.VideoQualityType
import com.mellatro.academia.ui.common.data.ContextMenuParam
import com.mellatro.academia.ui.common.data.ContextMenuRow
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.ContextMenuEvent
import com.mellatro.academia.util.observer.event.DownloadMenuEvent
import com.mellatro.academia.util.observer.event.DownloadSeriesMenuEvent
import com.mellatro.academia.util.observer.event.LabelValueMenuEvent
import org.kodein.di.KodeinAware
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class ContextMenuDialogFragment : BottomSheetDialogFragment(), KodeinAware {
    override val kodein by kodein()
    /**
     * Both are resolved lazily from the Kodein container on first use; kvs is only touched by the
     * video-quality rows.
     */
    private val bus by instance<RxBus>()
    private val kvs by instance<KVSClient>()

    /**
     * Set only when the layout actually contains menuRv.
     */
    private var recyclerView: RecyclerView? = null

    private lateinit var adapter: ContextMenuListAdapter
    private lateinit var layoutManager: NoInitScrollLinearLayoutManager
    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var param: ContextMenuParam

    /**
     * The content view is set on the dialog directly instead of returning a view from
     * onCreateView; this runs after onCreate, so param is already available.
     */
    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(R.layout.fragment_context_menu_dialog)
        initUIComponents(dialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initArgument(savedInstanceState)
    }

    /**
     * Cancelling by back press or outside tap sends the same ContextMenuEvent(CANCEL) as the
     * cancel row, so listeners handle both in one place.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        dispatchMenuEvent(ContextMenuRow.RowType.CANCEL)
    }

    fun showDialog(manager: FragmentManager) {
        show(manager, CLASS_TAG)
    }

    private fun initUIComponents(dialog: Dialog) {
        layoutManager = NoInitScrollLinearLayoutManager(requireContext())

        adapter = ContextMenuListAdapter(context = requireContext()).apply {
            // Handles plain rows; the other three callbacks below send their own event types and
            // never a ContextMenuEvent.
            setOnClickItemCallback { menu ->
                // 共通処理は、例外分岐のため一番最初
                if (menu == ContextMenuRow.RowType.CANCEL) {
                    dispatchMenuEvent(menu)
                    return@setOnClickItemCallback
                }
                // In the download-quality menu only VIDEO_QUALITY_HIGH maps to HIGH; any other
                // row, AUTO included, stores LOW.ordinal.
                if (param.type == ContextMenuParam.ContextMenuType.DOWNLOAD_QUALITY) {
                    val quality = when (menu) {
                        ContextMenuRow.RowType.VIDEO_QUALITY_HIGH -> VideoQualityType.HIGH.ordinal
                        else -> VideoQualityType.LOW.ordinal
                    }
                    // ダウンロード時の画質変更
                    kvs.userDomestic.setDownloadQuality(quality)
                } else {
                    // In every other menu type, quality is stored only for these four rows; all
                    // other rows skip straight to the event.
                    if (menu == ContextMenuRow.RowType.VIDEO_QUALITY_AUTO ||
                        menu == ContextMenuRow.RowType.VIDEO_QUALITY_HIGH ||
                        menu == ContextMenuRow.RowType.VIDEO_QUALITY_LOW ||
                        menu == ContextMenuRow.RowType.VIDEO_QUALITY_SOUND_ONLY) {

                        val quality = when (menu) {
                            ContextMenuRow.RowType.VIDEO_QUALITY_AUTO -> VideoQualityType.DEFAULT.ordinal
                            ContextMenuRow.RowType.VIDEO_QUALITY_HIGH -> VideoQualityType.HIGH.ordinal
                            ContextMenuRow.RowType.VIDEO_QUALITY_LOW -> VideoQualityType.LOW.ordinal
                            ContextMenuRow.RowType.VIDEO_QUALITY_SOUND_ONLY -> VideoQualityType.SOUND.ordinal
                            else -> VideoQualityType.DEFAULT.ordinal
                        }
                        // 動画再生時の画質変更
                        kvs.userDomestic.setQuality(quality)
                    }
                }
                // Runs after any quality write, so a listener that reads the store on this event
                // sees the new value.
                dispatchMenuEvent(menu)
            }
            setOnClickLabelValueItemCallback { labelValue ->
                bus.send(LabelValueMenuEvent(labelValue))
                dismiss()
            }
            setOnClickDlItemCallback { menu ->
                bus.send(DownloadMenuEvent(menu))
                dismiss()
            }
            setOnClickDlSeriesItemCallback { menu ->
                bus.send(DownloadSeriesMenuEvent(menu))
                dismiss()
            }
        }

        // If menuRv is missing, the adapter is still built and filled but never attached.
        dialog.findViewById<RecyclerView?>(R.id.menuRv)?.let { view ->
            recyclerView = view
            recyclerView?.apply {
                overScrollMode = View.OVER_SCROLL_NEVER
                // The this@ qualifier is needed because inside apply a bare layoutManager or
                // adapter would refer to the RecyclerView's own property.
                layoutManager = this@ContextMenuDialogFragment.layoutManager
                setHasFixedSize(true)
                adapter = this@ContextMenuDialogFragment.adapter
            }
        }
        createListData()
    }

    private fun initArgument(savedInstanceState: Bundle?) {
        // Read on every creation, as param is kept in no saved state. A missing argument falls
        // back to ContextMenuParam.empty() rather than failing.
        param = arguments?.getParcelable<ContextMenuParam>(KEY_PARAM) ?: ContextMenuParam.empty()
    }
    private fun dispatchMenuEvent(menuType: ContextMenuRow.RowType) {
        bus.send(ContextMenuEvent(menuType))
        dismiss()
    }

    private fun createListData() {
        adapter.initMenu(param)
    }

    override fun onDestroyView() { super.onDestroyView() }

    companion object {
        private const val CLASS_TAG = "ContextMenuDialogFragment"
        private const val KEY_PARAM = "param"

        /**
         * The param travels in the arguments Bundle, so the fragment manager restores it when it
         * recreates the fragment and initArgument can read it again.
         */
        fun create(param: ContextMenuParam): ContextMenuDialogFragment {
            return ContextMenuDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_PARAM, param)
                }
            }
        }
    }
}
