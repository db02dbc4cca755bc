/*
 * Shows a contact's or group conversation's avatar as one centred image inside a frame layout,
 * sized by a FrameType taken from XML attributes or from setFrameType. The contact and
 * conversation setters hand a cached ImageView to an image manager, along with a default icon and
 * a pixel size taken from the current frame type. Because the size is read at load time, the frame
 * type must be set before those setters for it to take effect. Each image this widget builds is
 * that same cached view, and the addView overrides detach it from an AvatarIcon parent before
 * adding it again. Only the attribute constructor adds a selector foreground.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alrerel.android.R;
import com.alrerel.android.model.PresenceIcons;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.utils.GroupAvatarManager;
import com.alrerel.android.utils.ProfileImageManager;

public class AvatarIcon extends FrameLayout {

    private AlrerelContact mContact;
    private ImageView mPresence;
    private ImageView mAvatar;
    private ImageView imageView;

    private FrameType mFrameType;
    private ProfileImageManager mImageManager;
    private int mDefaultIcon;
    private boolean mSecret;

    private boolean mForTyping;

    /**
     * The value read from the frame-type attribute is used as a position in this array, so value 2
     * gives LARGE. Reordering the array changes which type an XML value selects.
     */
    private static final FrameType[] sFrameTypeArray = {
            FrameType.TINY,
            FrameType.NORMAL,
            FrameType.LARGE,
            FrameType.TYPING,
            FrameType.CHAT_ROOM,
            FrameType.MEDIUM
    };

    /**
     * Chooses the avatar's pixel size through getAvatarSizeOnFrameType. mType holds each
     * constant's position, which matches its index in sFrameTypeArray.
     */
    public enum FrameType {
        TINY(0),
        NORMAL(1),
        LARGE(2),
        TYPING(3),
        CHAT_ROOM(4),
        MEDIUM(5);

        /*package*/ final int mType;

        FrameType(int ft) {
            mType = ft;
        }
    }

    /**
     * This constructor adds no image and no foreground. An image appears only once a setter loads
     * one.
     */
    public AvatarIcon(Context context) {
        super(context);
        initAvatarIcon();
    }

    public AvatarIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the secret flag (attribute index 0), the frame type (index 1) and an initial drawable
     * (index 2). It then adds the cached ImageView, centred and showing that drawable, and sets
     * the selector foreground.
     */
    public AvatarIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAvatarIcon();

        final TypedArray a
                = context.obtainStyledAttributes(attrs, R.styleable.AvatarIcon, defStyle, 0);
        final int frameTypeIndex = a.getInt(1, -1);
        // Only non-negative indexes are applied. The missing-attribute default of -1 keeps NORMAL
        // from initAvatarIcon.
        if (frameTypeIndex >= 0) {
            setFrameType(sFrameTypeArray[frameTypeIndex]);
        }
        setSecret(a.getBoolean(0, false));
        final Drawable src = a.getDrawable(2);
        // All three attributes are read before recycle, because the TypedArray must not be used
        // after it is recycled.
        a.recycle();
        final LayoutParams lp = getLayoutParamsForAvatar();
        lp.gravity = Gravity.CENTER;

        mAvatar = createImage();
        mAvatar.setImageDrawable(src);
        addView(mAvatar, lp);
        setForeground(getResources().getDrawable(R.drawable.avatar_item_selector));
    }

    /**
     * Every constructor calls this, so NORMAL is the frame type before any attribute is applied.
     */
    private void initAvatarIcon() {
        mFrameType = FrameType.NORMAL;
        mImageManager = new ProfileImageManager();
    }

    /**
     * Builds one ImageView lazily and returns that same instance on each later call, so mAvatar
     * and every other image taken from here are one view. CENTER_CROP with adjusted bounds makes
     * the image fill the frame.
     */
    private ImageView createImage() {
        if (imageView == null) {
            imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(true);
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        return imageView;
    }

    /**
     * A null contact only clears the field and leaves the current image as it is.
     */
    public void setContact(AlrerelContact contact) {
        mContact = contact;
        if (mContact != null) {
            loadAvatar();
        }
    }

    /**
     * For a null contact, clears the background and shows the frame type's default icon, centred.
     * addView first detaches the cached image if this view already holds it.
     */
    public void setBroadcastContact(AlrerelContact contact) {
        mContact = contact;

        if (mContact != null) {
            loadAvatar();
        } else {
            final LayoutParams lp = getLayoutParamsForAvatar();
            lp.gravity = Gravity.CENTER;

            setBackgroundResource(0);

            mAvatar = createImage();
            mAvatar.setImageResource(getDefaultIcon());
            addView(mAvatar, lp);
        }
    }

    /**
     * Points the cached image at the group's avatar through GroupAvatarManager, with the groups
     * top-bar icon as the fallback and the current frame type's size. Existing children are not
     * removed, and the image is added without the centred layout params.
     */
    public void setConversation(Conversation conv) {
        final GroupAvatarManager manager = new GroupAvatarManager();
        mAvatar = createImage();
        mDefaultIcon = R.drawable.ui_icon_top_bar_groups;

        manager.getAvatarStoreUri(mAvatar, mDefaultIcon, conv, getAvatarSizeOnFrameType(mFrameType));
        addView(mAvatar);
    }

    /**
     * The cached ImageView may still be attached here from an earlier load. ViewGroup throws
     * IllegalStateException when it is asked to add a child that already has a parent, so the
     * child is removed from an AvatarIcon parent first.
     */
    @Override
    public void addView(View child) {
        if (child.getParent() != null && child.getParent() instanceof AvatarIcon) {
            ((AvatarIcon) child.getParent()).removeView(child);
        }
        super.addView(child);
    }

    /**
     * Detaches the child from an AvatarIcon parent for the same reason as the single-argument
     * overload, so the cached image can be added again with new layout params.
     */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (child.getParent() != null && child.getParent() instanceof AvatarIcon) {
            ((AvatarIcon) child.getParent()).removeView(child);
        }
        super.addView(child, params);
    }

    /**
     * Removes all children, asks ProfileImageManager to fill the cached image for mContact at the
     * frame type's pixel size with defaultavatar as the fallback, and then adds the image centred.
     * The callers only reach this when mContact is non-null.
     */
    private void loadAvatar() {
        removeAllViews();

        mAvatar = createImage();
        mDefaultIcon = getDefaultIcon();
        final LayoutParams lp = getLayoutParamsForAvatar();
        lp.gravity = Gravity.CENTER;

        mImageManager.getAvatarStoreUri(mAvatar, mDefaultIcon, mContact, getAvatarSizeOnFrameType(mFrameType));

        addView(mAvatar, lp);
    }

    private void loadPresence() {
        mPresence = createImage();
        final LayoutParams lp = getLayoutParamsForAvatar();
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        switch (mFrameType) {
            case TINY:
                mPresence.setImageResource(PresenceIcons.small(mContact.getStatus()));
                lp.bottomMargin = -10;
                lp.rightMargin = -5;
                break;
            case NORMAL:
            case TYPING:
                mPresence.setImageResource(PresenceIcons.get(mContact.getStatus(), mSecret));
                break;
            case LARGE:
                mPresence.setImageResource(PresenceIcons.get(mContact.getStatus(), mSecret));
                lp.bottomMargin = 16;
                lp.rightMargin = 16;
                break;
            case CHAT_ROOM:
                mPresence.setImageResource(PresenceIcons.small(mContact.getStatus()));
                lp.bottomMargin = -5;
                lp.rightMargin = -5;
                break;
        }

        addView(mPresence, lp);
    }

    /**
     * TYPING has no case of its own and falls to the default avatar_width dimension.
     */
    private int getAvatarSizeOnFrameType(FrameType frameType) {
        int size;
        switch (frameType) {
            case TINY:
                size = getResources().getDimensionPixelSize(R.dimen.conversation_icon_group_icon_size);
                break;
            case NORMAL:
                size = getResources().getDimensionPixelSize(R.dimen.conversation_icon_size);
                break;
            case LARGE:
                size = getResources().getDimensionPixelSize(R.dimen.intro_circle_size);
                break;
            case CHAT_ROOM:
                size = getResources().getDimensionPixelSize(R.dimen.chat_room_icon_size);
                break;
            case MEDIUM:
                size = getResources().getDimensionPixelSize(R.dimen.avatar_icon_size_medium);
                break;
            default:
                size = getResources().getDimensionPixelSize(R.dimen.avatar_width);
        }
        return size;
    }

    /**
     * Every FrameType is listed, so the result is always defaultavatar. The initial 0 would remain
     * only for a type left out of the switch.
     */
    private int getDefaultIcon() {
        int defaultIcon = 0;

        switch (mFrameType) {
            case TINY:
            case NORMAL:
            case LARGE:
            case TYPING:
            case CHAT_ROOM:
            case MEDIUM:
                defaultIcon = R.drawable.defaultavatar;
        }

        return defaultIcon;
    }

    private LayoutParams getLayoutParamsForAvatar() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public FrameType getmFrameType() {
        return mFrameType;
    }

    /**
     * Only stores the type. An avatar that is already loaded keeps its size until a setter loads
     * it again.
     */
    public void setFrameType(FrameType frameType) {
        if (frameType == null) {
            throw new NullPointerException("FrameType cannot be null");
        }

        if (mFrameType != frameType) {
            mFrameType = frameType;

        }
    }

    public void setSecret(boolean secret) {
        mSecret = secret;
    }
}
