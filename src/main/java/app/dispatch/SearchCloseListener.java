/*
 * Close button handler that calls the search view's k method when clicked.
 */
package app.dispatch;

import android.view.View;

import com.google.android.material.search.SearchView;

public final class SearchCloseListener implements View.OnClickListener {
    public final SearchView searchView;

    @Override
    public final void onClick(View view) {
        int ignored = SearchView.b0;
        this.searchView.k();
    }
    public SearchCloseListener(SearchView searchView) {
        this.searchView = searchView;
    }
}
