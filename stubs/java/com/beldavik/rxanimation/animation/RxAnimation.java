// Stand-in for RxAnimation (com.beldavik.rxanimation, not served): starts the animation on the view and emits its listener callbacks.
package com.beldavik.rxanimation.animation;

import android.view.View;
import android.view.animation.Animation;

import io.reactivex.Observable;

public final class RxAnimation {

    public static Observable<AnimationEvent> events(final Animation animation, final View view) {
        return Observable.create(emitter -> {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                    emitter.onNext(new AnimationEvent(AnimationEvent.Kind.START));
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    emitter.onNext(new AnimationEvent(AnimationEvent.Kind.END));
                    emitter.onComplete();
                }

                // Kind has no REPEAT: the app's `when` over START and END must stay exhaustive.
                @Override
                public void onAnimationRepeat(Animation a) {
                }
            });
            emitter.setCancellable(() -> animation.setAnimationListener(null));
            view.startAnimation(animation);
        });
    }
}
