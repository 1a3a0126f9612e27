/*
 * Supplies the pages of an endlessly scrolling banner carousel. addAll replaces the stored banners
 * with only the image banners and refreshes the pager. getItem maps each page position onto a
 * stored banner and builds an image-banner fragment whose clicks go to the callback set through
 * setBannerClickCallback.
 */
package com.mellatro.academia.ui.home

import android.util.AndroidRuntimeException
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.mellatro.academia.model.Banner
import com.mellatro.academia.params.BannerType

class CarouselBannerViewAdapter(manager: FragmentManager) : FragmentStatePagerAdapter(manager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val banners = arrayListOf<Banner>()

    private var bannerClick: ((Banner) -> Unit)? = null

    /**
     * The count is effectively unbounded so the carousel can page on and on; getItem wraps each
     * position back onto the real banners. With no banners there are no pages.
     */
    override fun getCount(): Int = if (banners.isEmpty()) 0 else Int.MAX_VALUE

    override fun getPageTitle(position: Int): String = position.toString()

    override fun getItem(position: Int): Fragment {
        // The remainder maps any page back onto the list: with 3 banners, position 7 gives 7 % 3 =
        // 1, the second banner.
        val banner = banners[position % banners.size]
        return when (banner.discriminator) {
            BannerType.IMAGE -> SimpleImageBannerFragment.create(banner).also {
                it.setBannerClick {
                    // bannerClick is read when the click happens, so a callback set after pages
                    // were built still receives their clicks.
                    bannerClick?.invoke(it)
                }
            }
            else -> throw AndroidRuntimeException()
        }
    }

    fun setBannerClickCallback(callBack: (Banner) -> Unit) {
        bannerClick = callBack
    }

    fun addAll(items: List<Banner>) {
        banners.clear()
        items.filter {
            with(it.discriminator) {
                this == BannerType.IMAGE
            }
        }.also {
            banners.addAll(it)
        }
        notifyDataSetChanged()
    }
}
