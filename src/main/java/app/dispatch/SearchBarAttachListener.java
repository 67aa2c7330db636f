/*
 * Ties the search bar's touch exploration listener to window attachment. On attach, the bar's
 * accessibility manager gets a listener that wraps the bar's CallbackAdapter. On detach, a
 * listener wrapping that same adapter is passed to be removed. The adapter then sets the bar's
 * focusability in touch mode from each state change.
 */
package app.dispatch;

import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.google.android.material.search.SearchBar;

import accessibility.TouchExplorationAdapter;

public final class SearchBarAttachListener implements View.OnAttachStateChangeListener {
    public final SearchBar searchBar;

    @Override
    public final void onViewAttachedToWindow(View view) {
        AccessibilityManager accessibilityManager = searchBar.F0;
        CallbackAdapter callbackAdapter = searchBar.G0;
        // The wrapper turns the manager's listener interface into the adapter's touch exploration
        // callback.
        accessibilityManager.addTouchExplorationStateChangeListener(new TouchExplorationAdapter(callbackAdapter));
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        AccessibilityManager accessibilityManager = searchBar.F0;
        CallbackAdapter callbackAdapter = searchBar.G0;
        accessibilityManager.removeTouchExplorationStateChangeListener(new TouchExplorationAdapter(callbackAdapter));
    }
    public SearchBarAttachListener(SearchBar searchBar) {
        this.searchBar = searchBar;
    }
}
