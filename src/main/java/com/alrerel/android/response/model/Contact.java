/*
 * A contact record with identity, name, email and phone strings, mapped from snake_case JSON keys.
 */
package com.alrerel.android.response.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Contact {

    @JsonProperty("layer_id")
    @Expose
    @SerializedName("layer_id")
    public String layerId;
    @JsonProperty("first_name")
    @Expose
    @SerializedName("first_name")
    public String firstName;
    @JsonProperty("last_name")
    @Expose
    @SerializedName("last_name")
    public String lastName;
    @JsonProperty("alrerel_id")
    @Expose
    @SerializedName("alrerel_id")
    public String alrerelId;
    @JsonProperty("email")
    @Expose
    @SerializedName("email")
    public String email;
    @JsonProperty("phone")
    @Expose
    @SerializedName("phone")
    public String phone;
}
