/*
 * Exposes the default duration through a shared instance, asking DurationDefaults on every call
 * rather than caching it.
 */
package app.config;

import app.insets.DurationDefaults;

public final class DefaultDurationProvider {
    public static final DefaultDurationProvider INSTANCE=new DefaultDurationProvider();

    public final int getDefaultDuration() {
        return DurationDefaults.get();
    }
}
