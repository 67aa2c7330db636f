package app.insets;

import app.graphics.EdgeInsets;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives inset, background and animation events from an InsetsTracker. Each control may belong
 * to only one group, and this group's constructor claims all the controls it is given.
 */
public final class ControlGroup implements InsetsTracker.InsetsListener {
  public final ArrayList<Control> controls = new ArrayList<>();
  public final InsetsTracker host;
  public int runningCount;
  public boolean started;

  public ControlGroup(InsetsTracker host, ArrayList<Control> controls) {
    // The first pass claims every control and rejects any already in a group. The second pass only
    // null-checks, because each control is already claimed by then.
    register(controls, false);
    register(controls, true);
    final ArrayList<InsetsTracker.InsetsListener> listeners = host.listeners;
    // This guard keeps the group from being listed twice. The initial insets and background are
    // pushed only when the group is newly added.
    if (!listeners.contains(this)) {
      listeners.add(this);
      onInsetsChanged(host.insets, host.stableInsets);
      onBackgroundChanged();
    }
    this.host = host;
  }

  /**
   * Registers the given controls with this group.
   *
   * @param controls the controls to add.
   * @param attach if it's {@code true}, the controls are only checked for null. Otherwise, each
   *     control is registered with this group.
   * @throws IllegalStateException if a control is controlled by another group already.
   */
  public void register(final List<Control> controls, final boolean attach) {
    for (int i = 0, count = controls.size(); i < count; i++) {
      final Control control = controls.get(i);
      // Throws NullPointerException for a null element before any state is changed for it.
      control.getClass();
      if (!attach) {
        // If the same control appears twice in one list, the second occurrence throws, because its
        // group was set by the first.
        if (control.group != null) {
          throw new IllegalStateException(
              control + " ("  + (i + 1) + '/' + count + ')' + " is already controlled by "
                  + control.group + " but is still added to " + this);
        }
        control.group = this;
        this.controls.add(control);
      }
    }
  }

  @Override
  public void onStart() {
    // Called once for each tracked inset animation that is prepared. It is paired with
    // onAnimationEnd.
    runningCount++;
  }

  @Override
  public final void onProgress() {
    for (int i = controls.size() - 1; i >= 0; i--) {
      controls.get(i).getClass();
    }
  }

  @Override
  public void onAnimationEnd() {
    // Only a decrement that goes from a positive count to zero counts as the end of all running
    // animations; the host's current insets are then pushed again. An extra end with no matching
    // start leaves the count at zero.
    if (runningCount > 0) {
      runningCount--;
      if (runningCount == 0) {
        onInsetsChanged(host.insets, host.stableInsets);
      }
    }
  }

  @Override
  public void onInsetsChanged(EdgeInsets insets, EdgeInsets stableInsets) {
    for (int i = controls.size() - 1; i >= 0; i--) {
      controls.get(i).getClass();
    }
  }

  @Override
  public void onBackgroundChanged() {
    for (int i = controls.size() - 1; i >= 0; i--) {
      controls.get(i).getClass();
    }
  }
}
