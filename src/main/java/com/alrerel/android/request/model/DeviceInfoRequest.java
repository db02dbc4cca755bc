/*
 * Wraps a Device in a device field; create builds both, so the device values are read at that
 * call.
 */
package com.alrerel.android.request.model;

public class DeviceInfoRequest {
    Device device;

    public DeviceInfoRequest(Device device) {
        this.device = device;
    }

    public static DeviceInfoRequest create(String currentVersion, int internalBuild) {
        return new DeviceInfoRequest(new Device(currentVersion, internalBuild));
    }
}
