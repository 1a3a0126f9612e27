/*
 * Adds a Kotlin extension that turns an Animation on a View into an Observable of AnimationEvent
 * through RxAnimation.
 */
package com.beldavik.rxanimation_kotlin.animation

import android.view.View
import android.view.animation.Animation

import com.beldavik.rxanimation.animation.AnimationEvent
import com.beldavik.rxanimation.animation.RxAnimation

import io.reactivex.Observable

fun Animation.events(view: View): Observable<AnimationEvent> =
        RxAnimation.events(this, view)
