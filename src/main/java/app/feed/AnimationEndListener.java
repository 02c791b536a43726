/*
 * When an animation ends, posts a FragmentRunnable wrapping the given OrderFragment to run one
 * second later through a Handler on the current thread's looper.
 */
package app.feed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;

class AnimationEndListener extends AnimatorListenerAdapter {
    final OrderFragment target;

    AnimationEndListener(OrderFragment target) {
        this.target = target;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        (new Handler()).postDelayed(new FragmentRunnable(this.target), 1000L);
    }
}
