/*
 * Holds four header names in a read-only set built by Kotlin's setOf, for membership checks.
 */
package app.media.proxy;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class MediaHintHeaders {
    public static final Set<String> cacheHintHeaders = SetsKt.setOf(new String[] {
        "x-kc-native-media-cache",
        "x-kc-reels-short-buffer",
        "x-kc-reels-adaptive-floor",
        "x-kc-reels-memory-constrained"
    });

}
