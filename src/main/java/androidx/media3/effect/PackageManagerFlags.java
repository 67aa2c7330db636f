/*
 * Static helpers that wrap fixed long values in PackageManager flag objects for application-info
 * and resolve-info queries.
 */
package androidx.media3.effect;

import android.content.pm.PackageManager;

public final class PackageManagerFlags {
    public static PackageManager.ApplicationInfoFlags metaDataApplicationInfoFlags() {
        return PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA);
    }

    /**
     * A value of 0 sets no flag bits.
     */
    public static PackageManager.ResolveInfoFlags emptyResolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static PackageManager.ResolveInfoFlags defaultOnlyResolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY);
    }
}
