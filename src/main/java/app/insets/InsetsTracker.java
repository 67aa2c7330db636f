/*
 * Keeps a hidden overlay child inside a parent view group to observe window insets, inset
 * animations and background color changes, and passes each event to registered listeners. Insets
 * arrive through a DispatchAdapter that stores the latest values in insets and stableInsets. The
 * animation callback records which sides each animation moves and relays prepare, progress and end
 * events, and the overlay's configuration hook re-reads the parent background. Every notification
 * loop runs from the last registered listener to the first.
 */
package app.insets;

import app.graphics.EdgeInsets;
import app.viewcompat.InsetsAnimation;
import app.viewcompat.ViewSupport;
import app.viewcompat.WindowInsetsCompat;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tracks the window insets and inset animations of a view group and forwards them to listeners.
 */
public final class InsetsTracker {
  public final ArrayList<InsetsListener> listeners = new ArrayList<>();
  public EdgeInsets insets;
  /**
   * Both fields start as EdgeInsets.NONE, so the first dispatched insets are compared against
   * NONE.
   */
  public EdgeInsets stableInsets = insets = EdgeInsets.NONE;
  /** The last seen background color of the parent. */
  public int backgroundColor;
  public final OverlayView overlay;

  public InsetsTracker(ViewGroup parent) {
    final Drawable background = parent.getBackground();
    // Only a ColorDrawable background has a color to read; any other background, or none, is
    // recorded as TRANSPARENT.
    backgroundColor = background instanceof ColorDrawable
        ? ((ColorDrawable) background).getColor()
        : Color.TRANSPARENT;

    overlay = new OverlayView(parent);
    // The overlay is hidden and does no drawing; it is the view that receives the insets,
    // animation and configuration callbacks.
    overlay.setVisibility(View.GONE);
    overlay.setWillNotDraw(true);

    // dispatch insets
    DispatchAdapter adapter = new DispatchAdapter(this, 0);
    ViewSupport.InsetsDispatch.setOnApplyWindowInsetsListener(overlay, adapter);

    // set animation callback; 0x207 is the inset type mask followed here
    HashMap<InsetsAnimation, Integer> masks = new HashMap<InsetsAnimation, Integer>();
    // masks maps each running animation matching 0x207 to its side bits (1 left, 2 top, 4 right, 8
    // bottom); onStart fills it and onEnd clears it.
    ViewSupport.setWindowInsetsAnimationCallback(overlay, new InsetsAnimation.Callback() {

        @Override
        public final void onEnd(InsetsAnimation animation) {
          final ArrayList<InsetsListener> listeners = InsetsTracker.this.listeners;
          // Only matching animations are removed and reported, which pairs each end with the
          // onStart sent from onPrepare.
          if ((animation.impl.getTypeMask() & 0x207) != 0) {
            masks.remove(animation);
            // Iterating from the end means a listener that removes itself mid-callback does not
            // cause another to be skipped.
            for (int i = listeners.size() - 1; i >= 0; i--) {
              listeners.get(i).onAnimationEnd();
            }
          }
        }

        @Override
        public final WindowInsetsCompat onProgress(WindowInsetsCompat windowInsets, List<InsetsAnimation> runningAnimations) {
          final ArrayList<InsetsListener> listeners = InsetsTracker.this.listeners;

          // Collect the fraction of each running animation for the sides it moves
          RectF outsetRect = new RectF(1, 1, 1, 1);
          // Sides default to 1 and take the fraction of an animation that moves them; because the
          // loop runs backwards, the lowest-index animation wins for a shared side. A bottom-only
          // animation (bit 8) at 0.3 yields (1, 1, 1, 0.3).
          for (int i = runningAnimations.size() - 1; i >= 0; i--) {
            InsetsAnimation animation = runningAnimations.get(i);
            final Integer value = masks.get(animation);
            if (value != null) {
              int sides = value;
                  float fraction = animation.impl.getFraction();
                  if ((sides & 1) != 0) {
                    outsetRect.left = fraction;
                  }
                  if ((sides & 2) != 0) {
                    outsetRect.top = fraction;
                  }
                  if ((sides & 4) != 0) {
                    outsetRect.right = fraction;
                  }
                  if ((sides & 8) != 0) {
                    outsetRect.bottom = fraction;
                  }
            }
          }
          EdgeInsets currentInsets = EdgeInsets.max(
              windowInsets.impl.getInsets(519),
              windowInsets.impl.getInsets(64));
          for (int i = listeners.size() - 1; i >= 0; i--) {
            listeners.get(i).onProgress();
          }
          return windowInsets;
        }

        @Override
        public final InsetsAnimation.Bounds onStart(
            InsetsAnimation animation,
            InsetsAnimation.Bounds bounds
        ) {
            // Remember which sides this animation moves
            if ((animation.impl.getTypeMask() & 0x207) != 0) {
              EdgeInsets upperBound = bounds.upperBound;
              EdgeInsets lowerBound = bounds.lowerBound;
              int mask = 0;
              // A side gets its bit when its lower and upper bounds differ; bottom 0 versus 300
              // with the other sides equal gives mask 8.
              if(upperBound.left != lowerBound.left) {
                mask |= 1;
              }
              if(upperBound.top != lowerBound.top) {
                mask |= 2;
              }
              if(upperBound.right != lowerBound.right) {
                mask |= 4;
              }
              if(upperBound.bottom != lowerBound.bottom) {
                mask |= 8;
              }
              masks.put(animation, mask);
            }
            // Bounds are returned unchanged, so the animation itself is not altered.
            return bounds;
        }

        @Override
        public final void onPrepare(InsetsAnimation animation) {
          final ArrayList<InsetsListener> listeners = InsetsTracker.this.listeners;
          // Listeners get onStart here, before the animation's first progress frame, and only for
          // animations matching 0x207.
          if ((animation.impl.getTypeMask() & 0x207) != 0) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
              listeners.get(i).onStart();
            }
          }
        }
    });
    // attach the view
    int count = parent.getChildCount();
    View last = null;
    // Searches from the last child for one whose attached state differs from the parent's; if one
    // is found, adding the overlay waits for that child's next attach or detach.
    for(int i = count - 1; i >= 0; i--) {
      View v = parent.getChildAt(i);
      if (v.isAttachedToWindow() != parent.isAttachedToWindow()) {
        last = v;
        break;
      }
    }
    if(last == null) {
      // With no such child, the overlay is inserted at once as the first child.
      parent.addView(overlay, 0);
    } else {
      final OverlayReattacher overlayReattacher = new OverlayReattacher(parent, overlay);
      last.addOnAttachStateChangeListener(overlayReattacher);
    }
  }

  /**
   * A listener gets onStart and onAnimationEnd once per matching animation, onProgress on each
   * animation frame, onInsetsChanged when the applied insets differ, and onBackgroundChanged when
   * the parent color changes.
   */
  public interface InsetsListener {

    void onStart();

    void onProgress();

    void onAnimationEnd();

    void onInsetsChanged(EdgeInsets insets, EdgeInsets stableInsets);

    void onBackgroundChanged();
  }

    /**
     * Inner class, so it reads and updates its InsetsTracker's state directly.
     */
    final class OverlayView extends View {
        private final ViewGroup parent;
        OverlayView(ViewGroup parent) {
            super(parent.getContext());
            this.parent = parent;
        }

        @Override
        public final void onConfigurationChanged(final Configuration newConfig) {
            final InsetsTracker host = InsetsTracker.this;
            final ArrayList<InsetsListener> listeners = host.listeners;
            final Drawable background = parent.getBackground();
            // Two non-color backgrounds both read as TRANSPARENT, so switching between them
            // notifies nobody; listeners are called only when the color value changes.
            int color = background instanceof ColorDrawable
                ? ((ColorDrawable) background).getColor()
                : Color.TRANSPARENT;
            if (host.backgroundColor != color) {
                host.backgroundColor = color;
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    listeners.get(i).onBackgroundChanged();
                }
            }
        }
    }
}
