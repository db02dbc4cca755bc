/*
 * One page of contact entries with avatar flags and identifiers, plus a time token, built on the
 * paging fields of PaginatedResponse.
 */
package com.alrerel.android.response.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AvatarOnlyContactsResponse extends PaginatedResponse {
    @SerializedName("entries")
    List<AvatarOnlyContactsEntry> entries;
    /**
     * Unannotated, so it maps by field name under the serializer's naming policy; it reads 0 when
     * the key is absent.
     */
    private long time_token;

    public long getTime_token() {
        return time_token;
    }

    public List<AvatarOnlyContactsEntry> getEntries() {
        return entries;
    }

    @Override
    public String toString() {
        // Prints total entries, current page and the time token, for example Total entries: 40
        // Current page: 2 followed by the token.
        return "Total entries: " + getTotalEntries() + " Current page: " + getCurrentPage() + " " + getTime_token();
    }

    /**
     * Entry fields have getters only and are filled solely by deserialization.
     */
    public class AvatarOnlyContactsEntry {
        String layer_id;
        String phone;
        String email;
        String alrerel_id;
        boolean avatar;
        String avatarUpdatedAt;

        public String getLayer_id() {
            return layer_id;
        }

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }

        public String getAlrerel_id() {
            return alrerel_id;
        }

        public boolean isAvatar() {
            return avatar;
        }

        public String getAvatarUpdatedAt() {
            return avatarUpdatedAt;
        }
    }
}
