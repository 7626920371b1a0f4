package com.mivorio.dev712252.app778962;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Starts an animation on a view, if the view is still alive and not gone.
 */
final class AnimationStarter implements Runnable {
  private final WeakReference<View> viewRef;
  private final Animation animation;

  public AnimationStarter(View target, Animation animation) {
    // Held weakly so a queued run does not keep a discarded view in memory.
    this.viewRef = new WeakReference<View>(target);
    this.animation = animation;
  }

  @Override
  public void run() {
    View target = this.viewRef.get();
    Animation anim = this.animation;
    // The view may have been collected before this runs; then nothing starts.
    if (target != null && anim != null) {
      // Views that are gone are skipped; invisible ones still animate.
      if (target.getVisibility() != View.GONE) {
        target.startAnimation(anim);
      }
    }
  }
}
