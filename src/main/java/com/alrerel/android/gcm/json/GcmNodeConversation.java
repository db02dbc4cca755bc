/*
 * Turns a conversation parsed from a GCM payload into a NodeConversation, copying uuid, name and
 * mode and converting each GcmNodeUser receiver with toNodeUser.
 */
package com.alrerel.android.gcm.json;

import com.alrerel.android.pubnub.json.NodeConversation;
import com.alrerel.android.utils.Lists;

import java.util.List;

/**
 * Conversation as sent in a GCM payload.
 */
public class GcmNodeConversation {
  public String uuid;
  public String name;
  public boolean mode;
  public List<GcmNodeUser> receivers;

  public NodeConversation toNodeConversation() {
    NodeConversation nc = new NodeConversation();
    nc.uuid = uuid;
    nc.name = name;
    nc.mode = mode;
    // nc.receivers is not assigned when the payload's list is null or empty.
    if (receivers != null && receivers.size() > 0) {
      nc.receivers = Lists.newArrayList();
      for (GcmNodeUser gcmNodeUser : receivers) {
        nc.receivers.add(gcmNodeUser.toNodeUser());
      }
    }
    return nc;
  }
}
