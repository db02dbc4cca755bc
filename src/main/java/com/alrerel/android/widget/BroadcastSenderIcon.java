/*
 * Shows a broadcast sender's avatar as one centred, clickable image, sized by a NORMAL or LARGE
 * frame type. The image is created in the constructor, so setBroadcastContact only changes what it
 * shows. For a non-null sender, BroadcastImageManager loads the avatar; otherwise the broadcast
 * default icon is shown. Taps on the image are passed to the AvatarIconListener together with the
 * current sender, which may be null.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alrerel.android.R;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.ui.BroadcastImageManager;
import com.alrerel.android.ui.interfaces.AvatarIconListener;

public class BroadcastSenderIcon extends FrameLayout implements View.OnClickListener {

    private BroadcastSender mSender;

    private ImageView mAvatar;

    private FrameType mFrameType;

    private AvatarIconListener iconListener;

    /**
     * The frame-type attribute value is a position in this array: 0 gives NORMAL and 1 gives
     * LARGE.
     */
    private static final FrameType[] sFrameTypeArray = {
            FrameType.NORMAL,
            FrameType.LARGE
    };

    public enum FrameType {
        NORMAL(1),
        LARGE(2);

        /*package*/ final int mType;

        FrameType(int ft) {
            mType = ft;
        }
    }

    /**
     * Every constructor ends in the three-argument one, so the image exists even when the view is
     * built in code.
     */
    public BroadcastSenderIcon(Context context) {
        this(context, null);
    }

    public BroadcastSenderIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BroadcastSenderIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAvatarIcon();

        final TypedArray a
                = context.obtainStyledAttributes(attrs, R.styleable.AvatarIcon, defStyle, 0);
        // Reads the attribute at index 1 of the AvatarIcon styleable. The array is recycled right
        // away because nothing else is read from it.
        final int frameTypeIndex = a.getInt(1, -1);
        a.recycle();
        // Index 0 maps to NORMAL, which initAvatarIcon has already set, so only positive indexes
        // are applied.
        if (frameTypeIndex > 0) {
            setFrameType(sFrameTypeArray[frameTypeIndex]);
        }
        mAvatar = createImage();
        final LayoutParams lp = getLayoutParamsForAvatar();
        lp.gravity = Gravity.CENTER;
        addView(mAvatar, lp);
        // The click listener sits on the image, not on this layout, so only taps on the image
        // reach onClick.
        mAvatar.setOnClickListener(this);
    }

    private void initAvatarIcon() {
        mFrameType = FrameType.NORMAL;
    }

    /**
     * Unlike AvatarIcon, this builds a new ImageView on every call.
     */
    private ImageView createImage() {
        final ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setAdjustViewBounds(true);
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        return imageView;
    }

    /**
     * The listener is stored even when the sender is null, so a later tap reports null. A null
     * sender clears the background and shows the frame type's default broadcast icon in the
     * existing image.
     */
    public void setBroadcastContact(BroadcastSender sender, AvatarIconListener listener) {
        iconListener = listener;
        mSender = sender;

        if (mSender != null) {
            loadAvatar();
        } else {
            setBackgroundResource(0);

            mAvatar.setImageResource(getDefaultIcon());
        }
    }

    /**
     * The size follows the current frame type, so setFrameType must be called before
     * setBroadcastContact for it to change the loaded size.
     */
    private void loadAvatar() {
        BroadcastImageManager.instance().loadAvatar(mSender, mAvatar, getAvatarSizeOnFrameType(mFrameType));
    }

    private int getAvatarSizeOnFrameType(FrameType frameType) {
        int size;
        switch (frameType) {
            case NORMAL:
                size = getResources().getDimensionPixelSize(R.dimen.conversation_icon_size);
                break;
            case LARGE:
                size = getResources().getDimensionPixelSize(R.dimen.intro_circle_size);
                break;
            default:
                size = getResources().getDimensionPixelSize(R.dimen.avatar_width);
        }
        return size;
    }

    /**
     * Both types map to the broadcast default avatar, so 0 is not returned for either of them.
     */
    private int getDefaultIcon() {
        int defaultIcon = 0;

        switch (mFrameType) {
            case NORMAL:
            case LARGE:
                defaultIcon = R.drawable.ic_broadcast_default_avatar;
                break;
        }

        return defaultIcon;
    }

    private LayoutParams getLayoutParamsForAvatar() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        // Logs the sender's display name, or null when no sender is set, before notifying the
        // listener.
        Log.d(getClass().getSimpleName(), "onClick: " + (mSender != null ? mSender.getDisplayName() : null));
        if (iconListener != null) {
            iconListener.onClick(mSender);
        }
    }

    /**
     * Only stores the type for the next avatar load. Null is rejected with a NullPointerException.
     */
    public void setFrameType(FrameType frameType) {
        if (frameType == null) {
            throw new NullPointerException("FrameType cannot be null");
        }

        if (mFrameType != frameType) {
            mFrameType = frameType;
        }
    }
}
