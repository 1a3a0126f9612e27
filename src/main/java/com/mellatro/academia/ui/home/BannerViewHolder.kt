/*
 * Shows a row of banners as a paged carousel with a page indicator and timed auto-advance. bind
 * sizes and fills the pager, sets up the indicator and arms a single delayed advance on a Handler.
 * The page listener stops the timer while the user drags and re-arms it whenever scrolling settles
 * to idle, which keeps the rotation going after each advance. lastPosition carries the selected
 * page across rebinds of the same holder. detach must be called to drop a pending advance.
 */
package com.mellatro.academia.ui.home

import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.model.Banner
import com.mellatro.academia.ui.common.widget.PageControl
import com.mellatro.academia.ui.home.data.HomeRow
import com.mellatro.academia.util.device.DeviceInfo
import kotlinx.android.extensions.LayoutContainer
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class BannerViewHolder(
    private val context: Context,
    private val fragmentManager: FragmentManager,
    override val containerView: View
) : RecyclerView.ViewHolder(containerView),
    LayoutContainer,
    KodeinAware {

    override val kodein: Kodein by closestKodein(context)
    private val device: DeviceInfo by instance()

    /**
     * Computed once, on first use, and used as the full width when sizing banner height.
     */
    private val displaySize: Point by lazy {
        val point = Point(0, 0)
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getSize(point)
        point
    }

    private var lastPosition = 0
    private var bannerCount = 0
    /**
     * Bound to the looper of the thread that creates the holder, and all advances run there.
     */
    private val handler = Handler()
    private var autoScrollTask: Runnable? = null

    fun detach() {
        stopAutoScroll()
    }

    fun bind(row: HomeRow, callback: ((Banner) -> Unit)? = null) {
        initPager(row.banners, callback)
        initIndicator(row.banners)
        startAutoScroll()
    }

    /**
     * With three pages at item 2, the task moves to (2+1)%3 = 0 and wraps to the first page. It
     * fires only once, and the next advance is scheduled when the listener sees the pager go idle.
     */
    fun startAutoScroll() {
        val adapter = containerView.findViewById<ViewPager>(R.id.pager).adapter ?: return
        val count = adapter.count
        // With zero or one banner there is nothing to rotate.
        if (count <= 1 || bannerCount <= 1) return
        // bind reaches this method twice, via initPager and directly, so cancelling first keeps at
        // most one pending task.
        if (autoScrollTask != null) stopAutoScroll()
        autoScrollTask = Runnable {
            val pager = containerView.findViewById<ViewPager>(R.id.pager)
            pager.setCurrentItem((pager.currentItem + 1) % count, true)
        }
        handler.postDelayed(autoScrollTask!!, INTERVAL)
    }

    fun stopAutoScroll() {
        autoScrollTask?.let { handler.removeCallbacks(it) }
        autoScrollTask = null
    }

    private fun initPager(banners: List<Banner>, callback: ((Banner) -> Unit)?) {
        bannerCount = banners.size
        containerView.findViewById<ViewPager>(R.id.pager).let {
            // pager height fits the tallest banner at full display width
            val height = banners.asSequence().map { banner -> displaySize.x / banner.ratio }.max()?.toInt() ?: 0
            it.pageMargin = 8.toPixel(device)
            it.layoutParams.height = height
            it.adapter = CarouselBannerViewAdapter(fragmentManager).also { adapter ->
                adapter.addAll(banners)
                // The adapter always gets a click handler, and it does nothing when callback is
                // null.
                callback.let { f -> adapter.setBannerClickCallback { banner -> f?.invoke(banner) } }
            }
            // The saved page is restored only if it still exists. For example, lastPosition 3 with
            // three banners keeps the default page.
            if (banners.size > lastPosition)
                it.currentItem = lastPosition
            // Without clearing, each rebind would add another listener that holds an older banner
            // list.
            it.clearOnPageChangeListeners()
            it.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // no-op
                }

                override fun onPageSelected(position: Int) {
                    // The page is reduced modulo the banner count to give the indicator index, and
                    // the indicator changes only when that index differs from the saved one.
                    val realPosition = position % banners.size
                    if (lastPosition == realPosition)
                        return
                    containerView.findViewById<PageControl>(R.id.pageControl).setPage(realPosition)
                    lastPosition = realPosition
                }

                override fun onPageScrollStateChanged(state: Int) {
                    // Dragging cancels the pending advance so it cannot jump the page mid-swipe.
                    // Idle re-arms it.
                    when (state) {
                        ViewPager.SCROLL_STATE_IDLE -> startAutoScroll()
                        ViewPager.SCROLL_STATE_DRAGGING -> stopAutoScroll()
                    }
                }
            })
        }

        startAutoScroll()
    }

    private fun initIndicator(banners: List<Banner>) {
        // The indicator is shown only for two or more banners, and it starts at the saved page.
        if (banners.size > 1) {
            containerView.findViewById<PageControl>(R.id.pageControl).show()
            containerView.findViewById<PageControl>(R.id.pageControl).let {
                it.setPageCount(banners.size)
                it.setPage(lastPosition)
            }
        } else {
            containerView.findViewById<PageControl>(R.id.pageControl).gone()
        }
    }

    companion object {
        /**
         * Delay in milliseconds between automatic advances.
         */
        private const val INTERVAL = 5000L // 5sec
    }
}
