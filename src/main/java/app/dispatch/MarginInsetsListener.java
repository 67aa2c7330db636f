/*
 * Keeps a view's horizontal margins in step with window insets. On each dispatch the left and
 * right margins become the inset on that side plus a fixed extra amount set at construction.
 */
package app.dispatch;

import insets.InsetsListener;
import insets.WindowInsetsCompat;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.search.SearchView;

public final class MarginInsetsListener implements InsetsListener {
    public final int startInset;
    public final int endInset;
    public final ViewGroup.MarginLayoutParams marginParams;
    @Override
    public final WindowInsetsCompat applyMargins(View view, WindowInsetsCompat insetsCompat) {
        int ignored = SearchView.b0;
        // Example: a left inset of 24 and a startInset of 16 give a leftMargin of 40; the params
        // object is changed in place.
        this.marginParams.leftMargin = insetsCompat.b() + this.startInset;
        this.marginParams.rightMargin = insetsCompat.c() + this.endInset;
        // The insets are returned unconsumed, so later listeners still see them.
        return insetsCompat;
    }
    public MarginInsetsListener(ViewGroup.MarginLayoutParams marginLayoutParams, int startInset, int endInset) {
        this.marginParams = marginLayoutParams;
        this.startInset = startInset;
        this.endInset = endInset;
    }
}
