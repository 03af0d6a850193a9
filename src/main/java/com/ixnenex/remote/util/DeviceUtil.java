package com.ixnenex.remote.util;

import android.content.Context;
import android.os.Build;

import java.util.UUID;

/**
 * Device facts sent with activation.
 */
public class DeviceUtil {

    private DeviceUtil() {}

    /**
     * One id per device: made once, kept under TokenManager's device UUID, then returned on every
     * call.
     */
    public static String getDeviceUUID(Context context) {
        String uuid = TokenManager.getDeviceUuid(context);
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            TokenManager.saveDeviceUuid(context, uuid);
        }
        return uuid;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
