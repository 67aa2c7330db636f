/*
 * Empty marker interface, generic over a View subtype, declaring no members.
 */
package app.animation;

import android.view.View;

public interface ViewTarget<T extends View> {
}
