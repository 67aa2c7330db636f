/*
 * Declares an empty final class with no fields and no methods beyond the default constructor.
 */
package androidx.media3.effect;

public final class UnusedPlaceholder {
}
