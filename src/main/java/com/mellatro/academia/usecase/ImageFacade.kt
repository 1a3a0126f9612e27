/*
 * Declares image loading into bitmaps, ImageViews and ImageSwitchers. Each call takes a nullable
 * URL and optional AttributeData load options. AttributeData holds placeholder and error
 * drawables, sizing, Picasso memory and network policies, scaling flags, a transformation, a
 * bitmap config and a priority. Every field is null or false by default.
 */
package com.mellatro.academia.usecase

import android.graphics.Bitmap
import android.widget.ImageSwitcher
import android.widget.ImageView
import com.mellatro.academia.R
import com.mellatro.academia.params.Size
import com.mellatro.academia.params.SizeRes
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import io.reactivex.Completable
import io.reactivex.Single

interface ImageFacade {

    /**
     * Because this is a data class, a preset can be adjusted with copy; for example,
     * ofUser().copy(centerCrop = true) keeps the profile placeholder and adds center cropping.
     */
    data class AttributeData(
        val placeHolder: Int? = null,
        val error: Int? = null,
        val resizeDimens: SizeRes? = null,
        val resize: Size? = null,
        val memoryPolicy: MemoryPolicy? = null,
        val networkPolicy: NetworkPolicy? = null,
        val isSharedElement: Boolean = false,
        val bottomCrop: Boolean = false,
        val centerCrop: Boolean = false,
        val centerInside: Boolean = false,
        val fit: Boolean = false,
        val transformation: Transformation? = null,
        val config: Bitmap.Config? = null,
        val priority: Picasso.Priority? = null
    ) {
        companion object {
            /**
             * Both presets set only a placeholder drawable and leave every other option at its
             * default.
             */
            fun ofUser(): AttributeData {
                return AttributeData(placeHolder = R.drawable.ic_profile)
            }

            fun ofProfessor(): AttributeData {
                return AttributeData(placeHolder = R.drawable.ic_professor_default)
            }
        }
    }

    /**
     * Loads come in four forms: a Single of Bitmap, a Completable for an ImageView, a callback
     * that receives a nullable Bitmap, and direct calls that return nothing.
     */
    fun load(url: String?, attrs: AttributeData? = null): Single<Bitmap>

    fun loadRx(target: ImageView, url: String?, attrs: AttributeData? = null): Completable

    fun load(url: String?, attrs: AttributeData? = null, callback: (Bitmap?) -> Unit)

    fun load(target: ImageView, url: String?, attrs: AttributeData? = null)

    fun loadCenterInside(target: ImageView, url: String?, attrs: AttributeData? = null)

    fun load(target: ImageSwitcher, url: String?, attrs: AttributeData? = null)
}
