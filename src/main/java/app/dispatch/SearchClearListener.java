/*
 * Clear button handler: empties the search view's text field E, then calls its method i.
 */
package app.dispatch;

import android.view.View;

import com.google.android.material.search.SearchView;

public final class SearchClearListener implements View.OnClickListener {
    public final SearchView searchView;

    @Override
    public final void onClick(View view) {
        // The text is emptied before i runs, so i sees an empty field.
        this.searchView.E.setText("");
        this.searchView.i();
    }
    public SearchClearListener(SearchView searchView) {
        this.searchView = searchView;
    }
}
