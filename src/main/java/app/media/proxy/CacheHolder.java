/*
 * Holds one process-wide SimpleCache in a volatile static field, visible across threads.
 */
package app.media.proxy;

import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.cache.SimpleCache;

@UnstableApi
public final class CacheHolder {
    public static volatile SimpleCache cache;
    public static final CacheHolder instance = new CacheHolder();
}
