// Stand-in for RxAnimation's AnimationEvent (com.beldavik.rxanimation, not served): one Animation.AnimationListener callback.
package com.beldavik.rxanimation.animation;

public final class AnimationEvent {

    public enum Kind {
        START, END
    }

    private final Kind kind;

    AnimationEvent(Kind kind) {
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }
}
