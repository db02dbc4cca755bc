/*
 * Read-only holder for one bot's profile: identity, names, contact details, avatar and
 * showcase-image flags with their update times, menu, default input, position, order and action
 * list. The fields are package-private and have no setters, so they can only be filled by code in
 * this package or by reflection.
 */
package com.alrerel.android.pubnub.json.bot;

import com.alrerel.android.persist.db.bots.Bot;

import java.util.List;

public class ModelBot {

    /**
     * Starts at -1, so getOrder returns -1 whenever nothing assigns an order.
     */
    int order = -1;
    boolean avatar, showcase_image;
    String layerId, alrerelId, company_id, type, firstName, lastName, description, display_name, uuid, email, phone, menu, default_input, position, botType;
    /**
     * avatarUpdatedAt pairs with the avatar flag and showcase_image_updated_at with
     * showcase_image; the flags say whether an image exists.
     */
    long avatarUpdatedAt, showcase_image_updated_at;
    /**
     * getActions returns this list itself, not a copy, and returns null if it was never assigned.
     */
    List<Bot.BotAction> actions;

    public String getUuid() {
        return uuid;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return display_name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public boolean isAvatar() {
        return avatar;
    }

    public long getAvatarUpdatedAt() {
        return avatarUpdatedAt;
    }

    public String getLayerId() {
        return layerId;
    }

    public String getAlrerelId() {
        return alrerelId;
    }

    public List<Bot.BotAction> getActions() {
        return actions;
    }

    public String getCompanyId() {
        return company_id;
    }

    public String getType() {
        return type;
    }

    public boolean hasShowcaseImage() {
        return showcase_image;
    }

    public long getShowcaseImageUpdatedAt() {
        return showcase_image_updated_at;
    }

    public String getPosition() {
        return position;
    }

    public int getOrder() {
        return order;
    }

    public String getMenu() {
        return menu;
    }

    public String getDefaultInput() {
        return default_input;
    }

    public String getBotType() {
        return botType;
    }
}
