/*
 * Gives abstract animation listeners whose start and repeat callbacks do nothing, so a subclass
 * only writes onAnimationEnd. withPayload stores data on the listener before it is handed to an
 * animation and returns the same listener, so creating, loading and passing it fit in one
 * expression.
 */
package com.lordezo.song.remixmp3;

import android.view.animation.Animation;

/** Animation listeners with the callbacks nobody needs left empty. */
public class AnimationListeners {

    /** Listens only for the end of an animation and carries data for it. */
    public static abstract class AnimationEndListener implements Animation.AnimationListener {
        public Object payload;

        public AnimationEndListener withPayload(Object payload) {
            this.payload = payload;
            return this;
        }

        /** Two or more values are kept as the Object[] itself. */
        public AnimationEndListener withPayload(Object... payload) {
            // A call with one argument binds to the single-Object overload instead, and a call
            // with none stores an empty array here.
            this.payload = payload;
            return this;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
