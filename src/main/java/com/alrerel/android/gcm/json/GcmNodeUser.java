package com.alrerel.android.gcm.json;

import com.alrerel.android.pubnub.json.NodeUser;

/**
 * User as sent in a GCM payload; the same keys as NodeUser.
 */
public class GcmNodeUser {
  public String layerId;
  public String firstName;
  public String lastName;
  public String email;
  public String phone;
  public String alrerelId;
  public boolean avatar;
  public long avatarUpdatedAt;

  public String getLayerId() {
    return layerId;
  }

  public NodeUser toNodeUser() {
    NodeUser nu = new NodeUser(layerId, firstName, lastName, email, phone, alrerelId);
    nu.setAvatar(avatar);
    nu.setAvatarUpdatedAt(avatarUpdatedAt);
    return nu;
  }
}
