/*
 * Exposes the default delay through a shared instance, asking DelayDefaults on every call.
 */
package app.config;

import app.insets.DelayDefaults;

public final class DefaultDelayProvider {
    public static final DefaultDelayProvider INSTANCE=new DefaultDelayProvider();

    public final int getDefaultDelay() {
        return DelayDefaults.get();
    }
}
