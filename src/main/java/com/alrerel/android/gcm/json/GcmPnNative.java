/*
 * Holds a message push received through GCM, as parsed from JSON with Gson, and turns it into the
 * ModelMessage.PnNative model the app works with. Each nested Gcm class mirrors one JSON node and
 * has a to method that copies its fields into the matching ModelMessage type. toPnNative walks
 * down the tree: the message converts its attachments, and the attachments convert each file and
 * contact. @SerializedName maps snake_case keys such as created_at onto the camelCase fields.
 */
package com.alrerel.android.gcm.json;

import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.utils.Lists;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * PnNative message sent to gcm, including 'created_at'.
 */
public class GcmPnNative {

  public GcmNodeUser user;
  public GcmNodeConversation conversation;
  public GcmNodeMessage message;
  public boolean secret;

  @SerializedName("created_at")
  public String createdAt;

  /**
   * Each child node is converted only when it was present in the JSON, so a missing user, message
   * or conversation stays unset on the result instead of causing a NullPointerException.
   */
  public ModelMessage.PnNative toPnNative() {
    ModelMessage.PnNative pnNative = new ModelMessage.PnNative();
    if (user != null)
      pnNative.user = user.toNodeUser();
    if (message != null)
      pnNative.message = message.toNodeMessage();
    if (conversation != null)
      pnNative.conversation = conversation.toNodeConversation();
    pnNative.createdAt = createdAt;

    return pnNative;
  }

  /**
   * Message node of the push; expiresIn is a primitive, so it reads 0 when the JSON has no
   * expires_in key.
   */
  public static class GcmNodeMessage {
    String uuid;

    @SerializedName("content_type")
    String contentType;

    String content;
    GcmAttachments attachments;
    boolean secret;

    @SerializedName("expires_in")
    int expiresIn;

    @SerializedName("created_at")
    String createdAt;

    @SerializedName("external_source")
    String externalSource;

    public ModelMessage.NodeMessage toNodeMessage() {
      ModelMessage.NodeMessage nm = new ModelMessage.NodeMessage();
      nm.uuid = uuid;
      nm.contentType = contentType;
      nm.content = content;
      // The attachments node is optional; without it the NodeMessage keeps whatever attachments
      // its constructor gives it.
      if (attachments != null)
        nm.attachments = attachments.toAttachments();
      nm.secret = secret;
      nm.expiresIn = expiresIn;
      nm.createdAt = createdAt;
      nm.externalSource = externalSource;
      return nm;
    }
  }

  /**
   * Files and contacts have their own Gcm types and are converted element by element, while
   * locations, forms, links and cards already use ModelMessage types.
   */
  public static class GcmAttachments {
    public List<GcmAttachedFile> files = Lists.newArrayList();
    public List<GcmAttachedContact> contacts = Lists.newArrayList();
    public List<ModelMessage.AttachedLocation> locations = Lists.newArrayList();
    public ModelMessage.AttachedForm form_response = null;
    public ModelMessage.Link link = null;
    public ModelMessage.Card default_card = null;
    public ModelMessage.CardCarousel card_carousel = null;

    /**
     * Files and contacts are appended to the lists of the new Attachments in JSON order; the
     * remaining fields are assigned by reference, so both objects share the same locations list
     * and card objects.
     */
    public ModelMessage.Attachments toAttachments() {
      ModelMessage.Attachments attach = new ModelMessage.Attachments();
      for (GcmAttachedFile file : files) {
        attach.files.add(file.toAttachedFile());
      }
      for (GcmAttachedContact contact : contacts) {
        attach.contacts.add(contact.toAttachedContact());
      }
      attach.locations = locations;
      attach.form_response = form_response;
      attach.link = link;
      attach.default_card = default_card;
      attach.card_carousel = card_carousel;
      return attach;
    }
  }


  /**
   * A file attachment, copied field by field; size stays a String and is not parsed.
   */
  public static class GcmAttachedFile {
    public String uuid;

    @SerializedName("content_type")
    public String contentType;

    public String size;
    public String type;
    public String name;
    public String base64;

    public ModelMessage.AttachedFile toAttachedFile() {
      ModelMessage.AttachedFile af = new ModelMessage.AttachedFile();
      af.uuid = uuid;
      af.contentType = contentType;
      af.size = size;
      af.type = type;
      af.name = name;
      af.base64 = base64;
      return af;
    }
  }


  public static class GcmAttachedContact {
    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("layer_id")
    public String layerId;

    /**
     * Emails and phones default to null rather than empty lists, and toAttachedContact passes them
     * on unchanged.
     */
    public List<String> emails = null;
    public List<String> phones = null;
    public String position;

    public ModelMessage.AttachedContact toAttachedContact() {
      ModelMessage.AttachedContact ac = new ModelMessage.AttachedContact();
      ac.firstName = firstName;
      ac.lastName = lastName;
      ac.layerId = layerId;
      ac.emails = emails;
      ac.phones = phones;
      ac.position = position;
      return ac;
    }
  }
}
