/*
 * Loads images by URL with Picasso into an ImageView or ImageSwitcher, as a Bitmap through a
 * Single or a callback, or as a Completable tied to an ImageView. Every path goes through creator,
 * which returns null for a missing URL and otherwise builds a RequestCreator from the optional
 * attributes. Targets stay in the shared targets set from the start of a request until one of
 * their outcome methods removes them.
 */
package com.mellatro.academia.usecase.impl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageSwitcher
import android.widget.ImageView
import com.mellatro.academia.extension.bottomCrop
import com.mellatro.academia.extension.centerCrop
import com.mellatro.academia.extension.centerInside
import com.mellatro.academia.extension.configNotNull
import com.mellatro.academia.extension.errorNotNull
import com.mellatro.academia.extension.fit
import com.mellatro.academia.extension.memoryPolicyNotNull
import com.mellatro.academia.extension.networkPolicyNotNull
import com.mellatro.academia.extension.placeholderNoNull
import com.mellatro.academia.extension.resizeNotNull
import com.mellatro.academia.extension.transformationNotNull
import com.mellatro.academia.extension.transition
import com.mellatro.academia.usecase.ImageFacade
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Single
import java.io.FileNotFoundException
import java.io.IOException
import timber.log.Timber

class ImageFacadeImpl : ImageFacade {

    /** Picasso holds a Target only weakly, so the targets are kept here until they fire. */
    private val targets = mutableSetOf<Target>()

    override fun load(target: ImageSwitcher, url: String?, attrs: ImageFacade.AttributeData?) {
        // The switcher target is added to targets before Picasso gets it and removes itself on
        // success or failure. No attributes are passed, so the request uses Picasso's defaults,
        // and a null or empty url leaves the switcher unchanged.
        creator(url)?.into(ImageSwitcherTarget(target.context, target).also { targets.add(it) })
    }

    /**
     * With resize set, the attributes alone shape the image; otherwise the request is also fitted
     * to the view's measured size and center-cropped.
     */
    override fun load(target: ImageView, url: String?, attrs: ImageFacade.AttributeData?) {
        // リサイズが指定されている場合リサイズのみして他の動作を行わない
        if (attrs?.resize != null) {
            creator(url, attrs)?.into(target)
            return
        }
        creator(url, attrs)?.fit()?.centerCrop()?.into(target)
    }

    /**
     * Same as the ImageView load above, except that the fallback scales the image to fit inside
     * the view instead of cropping it.
     */
    override fun loadCenterInside(target: ImageView, url: String?, attrs: ImageFacade.AttributeData?) {
        // リサイズが指定されている場合リサイズのみして他の動作を行わない
        if (attrs?.resize != null) {
            creator(url, attrs)?.into(target)
            return
        }
        creator(url, attrs)?.fit()?.centerInside()?.into(target)
    }

    override fun load(url: String?, attrs: ImageFacade.AttributeData?): Single<Bitmap> {
        // Picasso's get() blocks and throws when called on the main thread, so this Single must be
        // subscribed on a background scheduler. That exception, like any load error, is logged and
        // emitted, and a null bitmap, including the no-URL case, becomes FileNotFoundException.
        return Single.create<Bitmap> { emitter ->
            try {
                loadSync(url, attrs)?.also {
                    emitter.onSuccess(it)
                } ?: emitter.onError(FileNotFoundException())
            } catch (e: Exception) {
                Timber.e(e)
                emitter.onError(e)
            }
        }
    }

    override fun load(
            url: String?,
            attrs: ImageFacade.AttributeData?,
            callback: (Bitmap?) -> Unit
    ) {
        // The anonymous Target is registered before loading and removes itself in either outcome;
        // callback gets the bitmap, or null on failure or a missing URL.
        load(url, object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                targets.remove(this)
                callback(bitmap)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                targets.remove(this)
                callback(null)
            }
        }.also { targets.add(it) }, attrs)
    }

    override fun loadRx(target: ImageView, url: String?, attrs: ImageFacade.AttributeData?): Completable {
        // Completes once Picasso reports the image set in the view; with no URL it fails at once
        // with FileNotFoundException.
        return Completable.create { emitter: CompletableEmitter ->
            creator(url, attrs)?.into(target, object : Callback {
                override fun onSuccess() {
                    emitter.onComplete()
                }

                override fun onError(e: Exception) {
                    // A failure that arrives after the subscriber has disposed is dropped.
                    if(!emitter.isDisposed) emitter.onError(e)
                }
            }) ?: emitter.onError(FileNotFoundException())
        }
    }

    @Throws(IOException::class)
    private fun loadSync(
            url: String?,
            attrs: ImageFacade.AttributeData? = null
    ): Bitmap? {
        return creator(url, attrs)?.get()
    }

    private fun load(
            url: String?,
            target: Target,
            attrs: ImageFacade.AttributeData? = null
    ) {
        // Without a request the failure is reported synchronously, so onBitmapFailed runs before
        // this returns and still removes the target from targets.
        creator(url, attrs)?.into(target) ?: target.onBitmapFailed(null, null)
    }

    @Suppress("LongMethod")
    private fun creator(
            url: String?,
            attrs: ImageFacade.AttributeData? = null
    ): RequestCreator? {
        // url が無ければロードしない
        if (url.isNullOrEmpty()) return null

        // A null or empty url returns null before this point, and no request starts. Each
        // null attribute leaves Picasso's default, flags default to false, and priority to NORMAL.
        return Picasso.get()
                .load(url)
                .resizeNotNull(attrs?.resizeDimens)
                .resizeNotNull(attrs?.resize)
                .placeholderNoNull(attrs?.placeHolder)
                .errorNotNull(attrs?.error)
                .memoryPolicyNotNull(attrs?.memoryPolicy)
                .networkPolicyNotNull(attrs?.networkPolicy)
                .configNotNull(attrs?.config)
                .transformationNotNull(attrs?.transformation)
                .centerCrop(attrs?.centerCrop ?: false)
                .bottomCrop(attrs?.bottomCrop ?: false)
                .centerInside(attrs?.centerInside ?: false)
                .fit(attrs?.fit ?: false)
                .transition(attrs?.isSharedElement ?: false)
                .priority(attrs?.priority ?: Picasso.Priority.NORMAL)
    }

    /**
     * ImageSwitcher用のTargetクラス
     */
    private inner class ImageSwitcherTarget(
            private val context: Context,
            private val imageSwitcher: ImageSwitcher
    ) : Target {

        /**
         * A null placeholder leaves the switcher's current image in place.
         */
        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            placeHolderDrawable ?: return
            imageSwitcher.setImageDrawable(placeHolderDrawable)
        }

        override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
            // Removal comes before the null check, so a failure without an error drawable still
            // releases the target.
            targets.remove(this)
            errorDrawable ?: return
            imageSwitcher.setImageDrawable(errorDrawable)
        }

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            targets.remove(this)
            bitmap ?: return
            // Wrapping with the context's resources gives the drawable that display's density.
            imageSwitcher.setImageDrawable(BitmapDrawable(context.resources, bitmap))
        }

    }
}
