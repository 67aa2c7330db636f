/*
 * Calls f() on the SearchView whenever g() returns true, then returns false so the touch is not
 * consumed here.
 */
package app.dispatch;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.search.SearchView;

public final class SearchHideOnTouchListener implements View.OnTouchListener {
    public final SearchView searchView;

    public SearchHideOnTouchListener(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int searchViewConstant = SearchView.b0;
        if (searchView.g()) {
            searchView.f();
        }
        return false;
    }
}
