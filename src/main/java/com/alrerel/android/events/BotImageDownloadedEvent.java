/*
 * Pairs a layer id with a file path, both Strings set in the constructor and read back by getters.
 */
package com.alrerel.android.events;

public class BotImageDownloadedEvent {
    private String layerId, path;

    public BotImageDownloadedEvent(String layerId, String path) {
        this.layerId = layerId;
        this.path = path;
    }

    public String getLayerId() {
        return layerId;
    }

    public String getPath() {
        return path;
    }
}
