/*
 * Recomputes a view's left and right margins from each incoming n0_2 by adding its b() and c()
 * values to fixed base amounts, and passes the insets on unchanged.
 */
package api;

import Y.C_2;
import Y.n0_2;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.search.SearchView;

public final class MarginInsetsListener implements C_2 {
  public MarginInsetsListener(
      ViewGroup.MarginLayoutParams marginLayoutParams, int leftMargin, int rightMargin) {
    this.margins = marginLayoutParams;
    this.startInset = leftMargin;
    this.endInset = rightMargin;
  }

  /**
   * Base values stay fixed, so repeated dispatches do not accumulate: startInset 16 with b() of 24
   * gives leftMargin 40 every time.
   */
  public final ViewGroup.MarginLayoutParams margins;
  public final int startInset;
  public final int endInset;

  // Adds the left and right insets to the fixed margins.
  @Override
  public final n0_2 a(View view, n0_2 insets) {
    int ignored = SearchView.b0;
    margins.leftMargin = insets.b() + startInset;
    margins.rightMargin = insets.c() + endInset;
    return insets;
  }
}
