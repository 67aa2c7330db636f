/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package androidx.media3.session;

public final class UnusedPlaceholder {}
