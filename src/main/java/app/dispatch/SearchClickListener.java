/*
 * Ignores clicks while the SearchView state W equals HIDDEN or HIDING. In every other state it
 * calls j() on the SearchView's member J.
 */
package app.dispatch;

import android.view.View;

import com.google.android.material.search.SearchView;

public final class SearchClickListener implements View.OnClickListener {
    public final SearchView searchView;

    public SearchClickListener(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int searchViewConstant = SearchView.b0;
        if (searchView.W.equals(SearchView.c_2.HIDDEN) || searchView.W.equals(SearchView.c_2.HIDING)) {
            return;
        }
        searchView.J.j();
    }
}
