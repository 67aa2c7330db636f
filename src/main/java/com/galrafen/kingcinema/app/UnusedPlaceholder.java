/*
 * Declares an empty final class that has no members or behavior.
 */
package com.galrafen.kingcinema.app;

public final class UnusedPlaceholder {}
