/*
 * Model for an uploaded file's metadata: one file field holding content type, name, size, type and
 * uuid.
 */
package com.alrerel.android.response.model;

public class UploadAttachmentResponse {

    public FileAttachment file;

    public static class FileAttachment {

        public String contentType;
        public String name;
        public long size;
        public String type;
        public long uuid;

    }
}
