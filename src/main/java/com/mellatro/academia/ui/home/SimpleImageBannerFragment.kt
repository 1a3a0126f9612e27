package com.mellatro.academia.ui.home

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.model.Banner
import com.mellatro.academia.usecase.ImageFacade
import com.trello.rxlifecycle3.components.support.RxFragment
import kotlinx.android.synthetic.main.fragment_simple_image_banner.*
import org.kodein.di.KodeinAware
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

/**
 * Shows one banner image and reports taps to a callback; the banner comes from the fragment
 * arguments on first creation and from Pikkel-saved state after recreation.
 */
class SimpleImageBannerFragment : RxFragment(), Pikkel by PikkelDelegate(), KodeinAware{

    override val kodein by kodein()
    /**
     * Pikkel-managed property that saveInstanceState writes into the outState and
     * restoreInstanceState reads back; it stays null until initArguments or a restore fills it.
     */
    private var banner: Banner? by state(null)
    private val imageFacade: ImageFacade by instance()
    /**
     * Not saved with state, so after recreation taps do nothing until setBannerClick is called
     * again.
     */
    private var bannerClick: ((Banner)->Unit)? = null

    companion object {
        private const val KEY_BANNER = "banner"
        /**
         * Factory to use instead of the constructor: the Banner is stored as a Parcelable in the
         * arguments, which the system keeps when it recreates the fragment.
         */
        fun create(banner: Banner): SimpleImageBannerFragment {
            val fragment = SimpleImageBannerFragment()
            val args = Bundle()
            args.putParcelable(KEY_BANNER, banner)
            fragment.arguments = args
            return fragment
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns null when there is no parent container, and Android then skips onViewCreated.
        return container?.inflate(R.layout.fragment_simple_image_banner)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before initArguments, so the restored banner is already set when the arguments
        // are skipped.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initUIComponents()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    fun setBannerClick(callback:((banner: Banner)->Unit)){
        this.bannerClick = callback
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        // On restore the banner comes back through the Pikkel state instead
        if (savedInstanceState == null) {
            banner = arguments?.getParcelable(KEY_BANNER)
        }
    }

    private fun initUIComponents() {
        val thisBanner = this.banner?: return
        // backgroundColor is stored without the hash: "FF0000" becomes "#FF0000", and an
        // unparseable value makes parseColor throw IllegalArgumentException.
        bannerThumbnail.setBackgroundColor(Color.parseColor("#" + thisBanner.backgroundColor))
        bannerThumbnail.imageRatio = thisBanner.ratio
        bannerThumbnail.load(imageFacade,thisBanner.image)
        bannerContainer.setOnNotTwiceClickListener {
            // bannerClick is read at tap time, so a callback set after the view is built still
            // fires.
            bannerClick?.invoke(thisBanner)
        }
    }

}
