/*
 * Maps a bot record to the ORMLite table "bots" and marks it for Parceler, so the same object is
 * both stored and passed between Android components through the generated wrapper. Each persisted
 * field carries a @DatabaseField whose column name comes from Columns, and BotAction rows link
 * back to their Bot through a foreign key. Two action collections exist side by side: botActions,
 * which ORMLite fills eagerly when a Bot is read, and actions, a plain list that is neither stored
 * nor parcelled. Most members are plain accessors, with extra checks in setBotActions and
 * hasActions.
 */
package com.alrerel.android.persist.db.bots;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

import org.parceler.Parcel;
import org.parceler.Transient;

@DatabaseTable(tableName = "bots")
@Parcel
public class Bot {
    /**
     * Static constants, not columns; the Parcelable wrapper still writes each one into the parcel.
     */
    public static final String TYPE_PREMIUM="premium";
    public static final String TYPE_DEV_MANAGED="dev_managed";
    public static final String TYPE_DEFAULT="default_bot";
    public static final String TYPE_INLINE="inline";
    public static final String MENU_EXPANDED = "expanded";
    public static final String MENU_COLLAPSED = "collapsed";

    /**
     * Column names shared by the annotations below, so a column can be renamed in one place.
     */
    public interface Columns {
        String ID = "id";
        String LAYER_ID = "layer_id";
        String UUID = "uuid";
        String DISPLAY_NAME = "display_name";
        String FIRST_NAME = "first_name";
        String LAST_NAME ="last_name";
        String PHONE = "phone";
        String DESCRIPTION = "description";
        String AVATAR = "avatar";
        String COMPANY_ID = "company_id";
        String BOT_TYPE = "bot_type";
        String ALREREL_ID = "alrerel_id";
        String AVATAR_UPDATED_AT = "avatar_updated_at";
        String TYPE = "type";
        String SHOWCASE_IMAGE = "showcase_image";
        String SHOWCASE_IMAGE_PATH = "showcase_image_path";
        String AVATAR_IMAGE_PATH = "avatar_image_path";
        String SHOWCASE_IMAGE_UPDATED_AT = "showcase_image_updated_at";
        String POSITION = "position";
        String ORDER ="order";

        String MENU = "menu";
        String DEFAULT_INPUT = "default_input";

    }

    /**
     * Assigned by the database when a row is created; a Bot not yet stored keeps the Java default
     * 0.
     */
    @DatabaseField(columnName = Columns.ID, generatedId = true)
    protected long mId;

    /**
     * Must be non-null and unique in the table, so creating a second Bot with the same uuid, or
     * one built with the no-arg constructor and never given a uuid, fails at the database.
     */
    @DatabaseField(columnName = Columns.UUID, canBeNull = false, unique = true, index = true)
    protected String uuid;

    @DatabaseField(columnName = Columns.LAYER_ID)
    protected String layer_id;

    @DatabaseField(columnName = Columns.DISPLAY_NAME)
    protected String display_name;

    @DatabaseField(columnName = Columns.FIRST_NAME)
    protected String first_name;

    @DatabaseField(columnName = Columns.LAST_NAME)
    protected String last_name;

    @DatabaseField(columnName = Columns.PHONE)
    protected String phone;

    @DatabaseField(columnName = Columns.ALREREL_ID)
    protected String alrerel_id;

    @DatabaseField(columnName = Columns.DESCRIPTION)
    protected String description;

    @DatabaseField(columnName = Columns.AVATAR)
    protected boolean avatar;

    @DatabaseField(columnName = Columns.COMPANY_ID)
    protected String company_id;

    @DatabaseField(columnName = Columns.BOT_TYPE)
    protected String bot_type;

    /**
     * A plain column: on update ORMLite writes the value held in the field as it is.
     */
    @DatabaseField(columnName = Columns.AVATAR_UPDATED_AT, dataType = DataType.LONG)
    protected long avatar_updated_at;

    /**
     * Also a plain column, with the same update rule as avatar_updated_at.
     */
    @DatabaseField(columnName = Columns.SHOWCASE_IMAGE_UPDATED_AT, dataType = DataType.LONG)
    protected long showcase_image_updated_at;

    @DatabaseField(columnName = Columns.SHOWCASE_IMAGE_PATH)
    protected String showcase_image_path;

    @DatabaseField(columnName = Columns.AVATAR_IMAGE_PATH)
    protected String avatar_image_path;

    /**
     * No column name is given, so ORMLite uses the field name, which equals Columns.TYPE.
     */
    @DatabaseField
    protected String type;

    @DatabaseField(columnName = Columns.SHOWCASE_IMAGE)
    protected boolean showcase_image;

    @DatabaseField(columnName = Columns.POSITION)
    protected String position;

    /**
     * The -1 default applies to the table schema; a Bot built in Java starts with order 0 until it
     * is set.
     */
    @DatabaseField(columnName = Columns.ORDER, defaultValue = "-1")
    protected int order;

    @DatabaseField(columnName = Columns.MENU)
    protected String menu;

    @DatabaseField(columnName = Columns.DEFAULT_INPUT)
    protected String default_input;

    /**
     * The column name falls back to the field name; the schema default is false, matching the Java
     * default.
     */
    @DatabaseField(defaultValue = "false")
    protected boolean disabled;

    @ForeignCollectionField(eager = true)
    @Transient
    protected ForeignCollection<BotAction> botActions;

    @Transient
    Collection<BotAction> actions = new ArrayList<>();

    /**
     * ORMLite uses the no-arg constructor to build rows, and the Parcelable wrapper calls it
     * before filling in the fields.
     */
    public Bot(){

    }

    public Bot(final String uuid, final String displayName) {
        this.uuid = uuid;
        this.display_name = displayName;
    }

    public void setBot_type(String bot_type) {
        this.bot_type = bot_type;
    }

    public long getId() {
        return this.mId;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String mDescription) {
        this.description = mDescription;
    }

    public String getDisplayName() {
        return this.display_name;
    }

    public void setDisplayName(final String displayName) {
        this.display_name = displayName;
    }

    public String getLayerId() {
        return layer_id;
    }

    /**
     * Returns this so calls can be chained, unlike the other setters.
     */
    public Bot setLayerId(final String layerId) {
        this.layer_id = layerId;
        return this;
    }

    public String getFirstName() {
        return first_name;
    }

    public void setFirstName(String firstName) {
        this.first_name = firstName;
    }

    public String getLastName() {
        return last_name;
    }

    public void setLastName(String createdAt) {
        this.last_name = createdAt;
    }


    public boolean getIsAvatarPresent() {
        return avatar;
    }

    public void setIsAvatarPresent(boolean isAvatarPresent) {
        this.avatar = isAvatarPresent;
    }

    public long getAvatarUpdatedAt() {
        return avatar_updated_at;
    }

    public void setAvatarUpdatedAt(long avatarUpdatedAt) {
        this.avatar_updated_at = avatarUpdatedAt;
    }

    public String getBot_type() { return bot_type; }

    public String getAlrerelId() {
        return alrerel_id;
    }

    public void setAlrerelId(String alrerelId) {
        alrerel_id = alrerelId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Returns the in-memory list, not the stored botActions collection.
     */
    public Collection<BotAction> getActions() {
        return actions;
    }
    public void setActions(final Collection<BotAction> actions) {
        this.actions = actions;
    }
    /**
     * Adds one action to the ORMLite collection, which also inserts it into the bot_action table.
     * Null is ignored, and botActions must already be non-null, as on a Bot loaded through
     * ORMLite, or this throws NullPointerException.
     */
    public void setBotActions(BotAction botAction) {
        if (botAction != null) {
            this.botActions.add(botAction);
        }
    }

    public Collection<BotAction> getBotActions() {
        return this.botActions;
    }

    /**
     * Looks only at the stored collection, so a Bot whose actions list is filled but whose
     * botActions is null or empty reports false.
     */
    public boolean hasActions() {
        return this.botActions != null && !this.botActions.isEmpty();
    }

    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    public String getCompanyId() {
        return company_id;
    }

    public void setCompanyId(String company_id) {
        this.company_id = company_id;
    }


    public long getShowcaseImageUpdatedAt() {
        return showcase_image_updated_at;
    }

    public void setShowcaseImageUpdatedAt(long showcase_image_updated_at) {
        this.showcase_image_updated_at = showcase_image_updated_at;
    }

    public boolean hasShowcaseImage() {
        return showcase_image;
    }


    public void setShowcaseImage(boolean showcase_image) {
        this.showcase_image = showcase_image;
    }

    public String getShowcaseImagePath() { return showcase_image_path; }

    public void setShowcaseImagePath(String showcase_image_path) {
        this.showcase_image_path = showcase_image_path;
    }

    public String getAvatarImagePath() { return avatar_image_path; }

    public void setAvatarImagePath(String avatar_image_path) {
        this.avatar_image_path = avatar_image_path;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }


    public String getDefaultInput() {
        return default_input;
    }

    public void setDefaultInput(String default_input) {
        this.default_input = default_input;
    }

    /**
     * Debug text; the last value comes from hasActions, so it reflects botActions rather than the
     * actions list.
     */
    @Override
    public String toString() {
        return "==> " + getId() + " | " + getDisplayName() + " | " + getLayerId() + " | " + getUuid() + " | " +
                getFirstName() + "|" + getLastName() + " | " + getAlrerelId()  + " | " + getCompanyId() + " | " + hasShowcaseImage() + " | " + getType() + " | " + hasActions();
    }


    /**
     * One action row in table bot_action, linked to its owning Bot through the bot foreign field;
     * uuid must be unique across all actions.
     */
    @DatabaseTable(tableName = "bot_action")
    public static class BotAction {
        @DatabaseField(generatedId = true)
        public int id;
        @DatabaseField
        public String name;
        @DatabaseField
        public String description;
        @DatabaseField(unique = true)
        public String uuid;
        @DatabaseField
        public String link_type;
        @DatabaseField
        public String link;
        @DatabaseField
        public boolean auth;
        /**
         * Stored as the Bot's id. foreignAutoCreate inserts the Bot first when its id is unset,
         * and foreignAutoRefresh loads the Bot's other fields when an action is read. This field
         * is how Bot.botActions finds its rows.
         */
        @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, indexName = "bot_index")
        private Bot bot;

        @Override
        public String toString() {
            return "==> " + uuid + " | " + description + " | " + name + " | " + auth + " | " + link_type + " | " + link ;
        }
    }

}
