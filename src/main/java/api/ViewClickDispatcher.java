/*
 * Routes a click to one of two targets chosen by tag: 0 calls k() on a SearchView, and any other
 * tag updates a MaterialDatePicker.
 */
package api;

import android.view.View;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.search.SearchView;

public final class ViewClickDispatcher implements View.OnClickListener {
    public final int tag;
    public final Object target;

    public ViewClickDispatcher(Object target, int tag) {
        this.tag = tag;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (tag) {
            case 0:
                SearchView searchView = (SearchView) target;
                int ignored = SearchView.b0;
                searchView.k();
                return;
            default:
                // Switches the picker between its two input modes.
                MaterialDatePicker materialDatePicker = (MaterialDatePicker) target;
                // V is enabled from c().U() before T is toggled; g then receives T after the
                // toggle, and f runs last.
                materialDatePicker.V.setEnabled(materialDatePicker.c().U());
                materialDatePicker.T.toggle();
                int mode = materialDatePicker.I;
                materialDatePicker.I = mode == 1 ? 0 : 1;
                materialDatePicker.g(materialDatePicker.T);
                materialDatePicker.f();
                return;
        }
    }
}
