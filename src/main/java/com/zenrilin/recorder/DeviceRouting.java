package com.zenrilin.recorder;

/**
 * Routing facts for the fix: the SDK tests are RecordState's; isEnabled is the API 29+ switch that
 * routes call recording through the accessibility service.
 */
public class DeviceRouting extends RecordState {
    private static final String PREF_ROUTING_ENABLED = "pref_item_device_routing_enabled";

    public static boolean isPatchSupported() {
        return isBeforeLollipop();
    }

    public static boolean isEnabled() {
        return BBApplication.getPreferences().getBoolean(PREF_ROUTING_ENABLED, true);
    }

    public static void resetPreferences() {
        BBApplication.getPreferences().edit().remove(PREF_ROUTING_ENABLED).apply();
    }
}
