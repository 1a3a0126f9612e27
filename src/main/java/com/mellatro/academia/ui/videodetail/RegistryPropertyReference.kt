/*
 * Reflects the activity's registry property as a bound, mutable Kotlin property reference; get and
 * set cast the bound receiver back to VideoDetailActivity and read or assign its LifecycleRegistry
 * directly.
 */
package com.mellatro.academia.ui.videodetail

import androidx.lifecycle.LifecycleRegistry

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class RegistryPropertyReference(activity: VideoDetailActivity) :
    MutablePropertyReference0Impl(
        activity,
        VideoDetailActivity::class.java,
        "registry",
        "getRegistry()Landroidx/lifecycle/LifecycleRegistry;", 0
    ) {
    override fun get(): LifecycleRegistry =
        (boundReceiver as VideoDetailActivity).registry

    override fun set(value: Any?) {
        (boundReceiver as VideoDetailActivity).registry = value as LifecycleRegistry
    }
}
