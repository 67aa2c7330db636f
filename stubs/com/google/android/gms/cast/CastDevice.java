// Stand-in for Google Cast's CastDevice (Play services, not served by a registry): the device that
// a Cast route carries in its extras.
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String deviceId;
    private final String friendlyName;
    private final String modelName;
    private final String deviceVersion;

    public CastDevice(String deviceId, String friendlyName, String modelName, String deviceVersion) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.deviceVersion = deviceVersion;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        Bundle device = extras == null ? null : extras.getBundle(EXTRA_CAST_DEVICE);
        if (device == null) return null;
        return new CastDevice(device.getString("deviceId"), device.getString("friendlyName"),
                device.getString("modelName"), device.getString("deviceVersion"));
    }

    /**
     * The SDK's CastDevice puts itself into the extras as a Parcelable; this stub instead stores a
     * nested Bundle of four strings, which only its own getFromBundle reads back.
     */
    public void putInBundle(Bundle extras) {
        Bundle device = new Bundle();
        device.putString("deviceId", deviceId);
        device.putString("friendlyName", friendlyName);
        device.putString("modelName", modelName);
        device.putString("deviceVersion", deviceVersion);
        extras.putBundle(EXTRA_CAST_DEVICE, device);
    }

    public String getDeviceId() { return deviceId; }

    public String getFriendlyName() { return friendlyName; }

    public String getModelName() { return modelName; }

    public String getDeviceVersion() { return deviceVersion; }
}
