/*
 * Read-only holder for an app version change event. It holds an event type, a uuid and a Version
 * with device type, OS name, version code and name, a message and a force flag. No setters exist,
 * so values are assigned only by reflection or by code in this package, and force is false when
 * never set.
 */
package com.alrerel.android.pubnub.json;

public class ModelAppVersionChanged {
    String eventType;
    String uuid;
    Version version;

    public String getEventType() {
        return eventType;
    }

    public String getUuid() {
        return uuid;
    }

    public Version getVersion() {
        return version;
    }

    public static class Version {
        String deviceType;
        int versionCode;
        String versionName;
        String message;
        boolean force;
        String osName;

        public String getDeviceType() {
            return deviceType;
        }

        public String getOsName() {
            return osName;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public String getMessage() {
            return message;
        }

        public boolean isForce() {
            return force;
        }
    }
}
