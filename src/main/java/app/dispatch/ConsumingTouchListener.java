/*
 * Returns true from onTouch for every event, so each touch counts as handled by this listener.
 */
package app.dispatch;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.search.SearchView;

/** Swallows every touch event. */
public final class ConsumingTouchListener implements View.OnTouchListener {
    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int searchViewConstant = SearchView.b0;
        return true;
    }
}
