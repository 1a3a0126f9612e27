/*
 * Adds optional-argument versions of Picasso RequestCreator options, so a request chain can be
 * built from nullable or boolean settings without branching at the call site. Each function either
 * applies the matching Picasso option or returns the same builder, so a null or false argument
 * leaves the request as it was and calls chain in any order.
 */
package com.mellatro.academia.extension

import android.graphics.Bitmap
import android.view.Gravity
import androidx.annotation.CheckResult
import androidx.annotation.DrawableRes
import com.mellatro.academia.params.Size
import com.mellatro.academia.params.SizeRes
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Transformation

@CheckResult
fun RequestCreator.placeholderNoNull(
        @DrawableRes placeHolder: Int?
): RequestCreator {
    placeHolder ?: return this
    return placeholder(placeHolder)
}

@CheckResult
fun RequestCreator.errorNotNull(
        @DrawableRes error: Int?
): RequestCreator {
    error ?: return this
    return this.error(error)
}

@CheckResult
fun RequestCreator.memoryPolicyNotNull(
        memoryPolicy: MemoryPolicy?
): RequestCreator {
    memoryPolicy ?: return this
    return this.memoryPolicy(memoryPolicy)
}

@CheckResult
fun RequestCreator.networkPolicyNotNull(
        networkPolicy: NetworkPolicy?
): RequestCreator {
    networkPolicy ?: return this
    return this.networkPolicy(networkPolicy)
}

@CheckResult
fun RequestCreator.configNotNull(
        config: Bitmap.Config?
): RequestCreator {
    config ?: return this
    return this.config(config)
}

@CheckResult
fun RequestCreator.resizeNotNull(
    resizeDimens: SizeRes?
): RequestCreator = resizeDimens?.let {
    // The SizeRes fields go to resizeDimen, so Picasso treats them as dimension resource ids and
    // resolves them to pixels, unlike the Size overload below, which passes raw pixel values to
    // resize.
    resizeDimen(it.width, it.height)
} ?: this

@CheckResult
fun RequestCreator.resizeNotNull(
        resize: Size?
): RequestCreator {
    resize ?: return this
    return this.resize(resize.width, resize.height)
}

@CheckResult
fun RequestCreator.transition(
        transition: Boolean
): RequestCreator {
    // Passing true calls noFade, so a true flag turns the fade-in off and false keeps the
    // request's default fade.
    return if (transition) noFade() else this
}

@CheckResult
fun RequestCreator.centerCrop(
        enable: Boolean
): RequestCreator {
    return if (enable) centerCrop(Gravity.CENTER) else this
}

@CheckResult
fun RequestCreator.bottomCrop(
        enable: Boolean
): RequestCreator {
    // Crops like a center crop but anchors to the bottom edge, so the lower part of the image is
    // kept.
    return if (enable) centerCrop(Gravity.BOTTOM) else this
}

@CheckResult
fun RequestCreator.centerInside(
        enable: Boolean
): RequestCreator {
    return if (enable) centerInside() else this
}

@CheckResult
fun RequestCreator.fit(
        enable: Boolean
): RequestCreator {
    return if (enable) fit() else this
}

@CheckResult
fun RequestCreator.transformationNotNull(
        transformation: Transformation?
): RequestCreator {
    transformation ?: return this
    return transform(transformation)
}

fun Picasso.Builder.loggingEnabledIfDebug() = this
