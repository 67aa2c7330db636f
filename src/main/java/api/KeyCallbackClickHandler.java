/*
 * Dispatches a click by tag: 0 calls J.j() on a SearchView when its W state allows, and any other
 * tag passes the dialog and the clicked view to MediaRouteChooserDialog.d.
 */
package api;

import android.view.KeyEvent;
import android.view.View;

import androidx.mediarouter.app.MediaRouteChooserDialog;

import com.google.android.material.search.SearchView;

public final class KeyCallbackClickHandler implements View.OnClickListener {
    public final int tag;
    /**
     * Typed as KeyEvent.Callback because both a View such as SearchView and a Dialog implement it,
     * letting one field hold either target.
     */
    public final KeyEvent.Callback target;

    public KeyCallbackClickHandler(KeyEvent.Callback keyEventCallback, int tag) {
        this.tag = tag;
        this.target = keyEventCallback;
    }

    @Override
    public final void onClick(View view) {
        switch (tag) {
            case 0:
                SearchView searchView = (SearchView) target;
                int ignored = SearchView.b0;
                // Acts only while the search view is neither hidden nor hiding.
                if (!searchView.W.equals(SearchView.c_2.HIDDEN) && !searchView.W.equals(SearchView.c_2.HIDING)) {
                    searchView.J.j();
                    return;
                }
                return;
            default:
                MediaRouteChooserDialog.d((MediaRouteChooserDialog) target, view);
                return;
        }
    }
}
