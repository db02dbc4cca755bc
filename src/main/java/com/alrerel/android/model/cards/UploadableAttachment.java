/*
 * Describes a file attachment that always reports itself as uploadable and returns its inherited
 * type, path, info, height and width fields directly. Gson fills the name, size, ids and base64
 * content, reading serverUUID from the JSON key uuid.
 */
package com.alrerel.android.model.cards;

import com.alrerel.android.model.MessageAttachments;
import com.google.gson.annotations.SerializedName;

public class UploadableAttachment extends MessageAttachments.File {
    public String name;
    public long size;
    public long id;
    public String base_64;

    @SerializedName("uuid")
    public long serverUUID;

    public String local_uuid;

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getFile() {
        return filePath;
    }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public boolean uploadable() {
        return true;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }
}
