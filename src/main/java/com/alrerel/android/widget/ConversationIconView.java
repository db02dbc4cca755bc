/*
 * Shows a conversation's avatar inside a 52dp frame. setConversation removes the old child views
 * and returns the AvatarIcon objects it had used to two static pools, one per frame type. It then
 * builds one of three layouts: a single group avatar, a 2x2 grid of tiny member avatars with a
 * count badge or empty circles, or a single one-to-one avatar. The pools are shared by every
 * instance and may be null, in which case icons are created fresh. Single avatars report clicks to
 * the AvatarIconListener, while a grid opens ConversationPeopleActivity. The click handlers read
 * mConversation, so setConversation must have run first.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.Pools;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alrerel.android.R;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.ui.ConversationPeopleActivity;
import com.alrerel.android.ui.interfaces.AvatarIconListener;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.ProfileImageManager;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.AvatarIcon.FrameType;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConversationIconView extends FrameLayout implements View.OnClickListener {
    private Conversation mConversation;
    /**
     * Width and height are fixed; grid cells take half of them minus 4. For example, if Ui.dp(52)
     * is 156, each cell is 156 / 2 - 4 = 74.
     */
    private int mDesiredWidth = Ui.dp(52);
    private int mDesiredheight = Ui.dp(52);
    private ProfileImageManager mManager;
    /**
     * Only AvatarIcons are tracked here, so setConversation can release them to the pools. Empty
     * circles and count badges are just dropped with removeAllViews.
     */
    List<AvatarIcon> avatarIcons = new ArrayList<AvatarIcon>();
    private AvatarIconListener listener;

    /**
     * Corner slots by index: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. Slot 3 is
     * always used for either the count badge or a trailing empty circle.
     */
    private int[] mGravity = new int[] { Gravity.START | Gravity.TOP, Gravity.END | Gravity.TOP,
            Gravity.START | Gravity.BOTTOM, Gravity.END | Gravity.BOTTOM };

    /**
     * The own contact is read once, when the view is constructed, and fills the first missing slot
     * of a group grid.
     */
    private AlrerelContact me = ContactsManager.getInstance().getSelf();
    /**
     * Both pools are static and are assigned from outside this class. While a pool is null, icons
     * of that frame type are neither reused nor released.
     */
    public static Pools.Pool<AvatarIcon> normalAvatarPool;
    public static Pools.Pool<AvatarIcon> tinyAvatarPool;

    /**
     * Attached only to groups shown as a grid. It passes the conversation id as a string, the uuid
     * and the member contacts.
     */
    private View.OnClickListener mGroupAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtils.d(this.getClass().getSimpleName(), "Conversation Avatar Clicked");
            Intent intent = new Intent(getContext(), ConversationPeopleActivity.class);
            intent.putExtra("conversation_id", Long.toString(mConversation.getId()));
            intent.putExtra("convUuid", mConversation.getUuid());
            // putParcelableArrayListExtra needs an ArrayList, so the converted contacts are copied
            // into one.
            intent.putParcelableArrayListExtra("contacts", Lists.newArrayList(Utils.toParcelArrayList(getConvPeople())));
            getContext().startActivity(intent);
        }
    };

    public ConversationIconView(Context context) {
        super(context);
        init();
    }

    public ConversationIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConversationIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {

    }

    /**
     * Order matters here: the icons are released before avatarIcons is cleared, so no icon is
     * released twice on a later call. Setting a null click listener does not turn clickability
     * off, so setClickable(false) is also needed to stop a previous group's grid click from
     * carrying over to a one-to-one conversation.
     */
    public void setConversation(Conversation conversation, AvatarIconListener listener) {
        this.listener = listener;
        mConversation = conversation;
        this.removeAllViews();
        Iterator<AvatarIcon> avatarIconIterator = avatarIcons.iterator();
        while (avatarIconIterator.hasNext()) {
            AvatarIcon icon = avatarIconIterator.next();
            // Only icons whose frame type matches a non-null pool are returned to it; all other
            // icons are just dropped.
            if (icon.getmFrameType() == FrameType.NORMAL && normalAvatarPool != null) {
                normalAvatarPool.release(icon);
            } else if (icon.getmFrameType() == FrameType.TINY && tinyAvatarPool != null) {
                tinyAvatarPool.release(icon);
            }
        }
        avatarIcons.clear();
        this.setOnClickListener(null);
        this.setClickable(false);
        // A group with its own avatar shows one icon, a group without one shows the member grid,
        // and anything else shows the first member.
        if (conversation.isGroup()) {
            if (conversation.isAvatar()) {
                displayGroupAvatar();
            } else {
                displayGroupChatIcons();
                this.setOnClickListener(mGroupAvatarClickListener);
            }
            // This runs after displayGroupChatIcons, so it replaces the zero background that
            // method sets.
            this.setBackgroundResource(R.drawable.avatar_group_selector);
        } else {
            boolean isSecret = conversation.isSecret();
            displayOneToOneChatIcons(isSecret);
        }
    }

    /**
     * An icon that comes from the pool keeps the frame type it was created with; its secret flag is cleared.
     * Only NORMAL icons are released into normalAvatarPool.
     */
    private void displayGroupAvatar() {
        AvatarIcon icon = null;
        if (normalAvatarPool != null) {
            icon = normalAvatarPool.acquire();
        }
        if (icon == null) {
            icon = new AvatarIcon(getContext());
            icon.setFrameType(FrameType.NORMAL);
        }
        icon.setSecret(false);
        // Clicks go to this view's onClick, which forwards the conversation to the listener. The
        // icon is given the conversation rather than a contact.
        icon.setOnClickListener(this);
        icon.setConversation(mConversation);
        icon.setBackgroundResource(R.drawable.avatar_group_selector);
        avatarIcons.add(icon);
        this.addView(icon);
    }

    /**
     * Collects each member's contact in member order. A member without a contact adds a null
     * entry, and an empty member list gives an empty result.
     */
    private List<AlrerelContact> getConvPeople() {
        List<AlrerelContact> mRecipients = Lists.newArrayList();
        List<Member> memberList = mConversation.getMembersList();
        if (!memberList.isEmpty()) {
            for (Member member : memberList) {
                AlrerelContact co = member.getContact();
                mRecipients.add(co);
            }
        }
        return mRecipients;
    }

    /**
     * Slots 0 to 2 take the first three members. Reading past the end throws
     * IndexOutOfBoundsException, which is caught to put the own contact into the first missing
     * slot only; any later missing slot, or a member with no contact, gets an empty circle.
     * Example with one member: slot 0 is the member, slot 1 is self, and slots 2 and 3 are empty
     * circles.
     */
    private void displayGroupChatIcons() {
        setBackgroundResource(0);
        List<Member> members = mConversation.getMembersList();
        boolean showself = true;
        for (int i = 0; i < 3; i++) {
            AlrerelContact contact = null;
            try {
                Member member = members.get(i);
                contact = member.getContact();
            } catch (IndexOutOfBoundsException e) {
                if (showself) {
                    contact = me;
                    showself = false;
                }
            }
            if (contact == null) {
                displayEmptyCircle(i);
            } else {
                AvatarIcon icon = null;
                if (tinyAvatarPool != null) {
                    icon = tinyAvatarPool.acquire();
                }
                if (icon == null) {
                    icon = new AvatarIcon(getContext());
                    icon.setSecret(false);
                    icon.setFrameType(FrameType.TINY);
                }
                icon.setContact(contact);
                FrameLayout.LayoutParams params = getLayoutParamsForAvatar();
                params.gravity = mGravity[i];
                // Tiny icons are half the frame minus 4 px, so the four corners leave a small gap
                // between them.
                params.width = this.mDesiredWidth / 2 - 4;
                params.height = this.mDesiredheight / 2 - 4;
                avatarIcons.add(icon);
                addView(icon, params);
            }
        }
        // The badge adds one to the member count for the own contact. For example, 4 members show
        // 5; fewer than 3 members show an empty circle in slot 3 instead.
        int count = members.size();
        if (count >= 3) {
            displayCountImage(count + 1);
        } else {
            displayEmptyCircle(mGravity.length - 1);
        }
    }

    /**
     * Create a empty circle.
     *
     * @param position The corner slot of the circle: top-left, top-right, bottom-left or bottom-right of the current view.
     */
    private void displayEmptyCircle(int position) {
        // position indexes mGravity, so it must be 0 to 3.
        CircleImageView image = createImage();
        // Create an image view and set the background
        image.setBackgroundResource(R.drawable.ui_small_avatar);

        FrameLayout.LayoutParams params = getLayoutParamsForAvatar();
        params.gravity = mGravity[position];
        // Both sides use mDesiredheight; this matches the width because both start at the same dp
        // value.
        params.width = this.mDesiredheight / 2 - 4;
        params.height = this.mDesiredheight / 2 - 4;
        addView(image, params);
    }

    /**
     * Show the number of chat members.
     *
     * @param count The number of chat members.
     */
    private void displayCountImage(int count) {
        // The badge always sits in the bottom-right slot, sized like a tiny avatar.
        GroupCountImageView countImage = new GroupCountImageView(getContext());
        countImage.setBorderWidth(1);
        countImage.setBorderColor(getResources().getColor(R.color.group_avatar_number_color));
        countImage.setBadgeCount(count);

        FrameLayout.LayoutParams params = getLayoutParamsForAvatar();
        params.height = this.mDesiredheight / 2 - 4;
        params.width = this.mDesiredheight / 2 - 4;
        params.gravity = mGravity[mGravity.length - 1];
        this.addView(countImage, params);
    }

    /**
     * Takes the first member of getMembersList, falling back to getMembersAsList when the first is
     * null or empty. If neither has a member, nothing is added and the view stays blank. The
     * secret flag is set on every call, so a pooled icon reflects the current conversation.
     */
    private void displayOneToOneChatIcons(boolean secret) {
        Member member = null;
        if (mConversation.getMembersList() != null && ! mConversation.getMembersList().isEmpty()) {
            // The isEmpty check above means first() has an element to return.
            member = FluentIterable.from(mConversation.getMembersList()).first().get();
        } else if (mConversation.getMembersAsList() != null && ! mConversation.getMembersAsList().isEmpty()) {
            member = FluentIterable.from(mConversation.getMembersAsList()).first().get();
        }
        if(member != null) {
            AlrerelContact contact = member.getContact();
            // Create an user avatar image
            AvatarIcon icon = null;
            if (normalAvatarPool != null) {
                icon = normalAvatarPool.acquire();
            }
            if (icon == null) {
                icon = new AvatarIcon(getContext());
                icon.setFrameType(FrameType.NORMAL);
            }
            icon.setSecret(secret);
            icon.setContact(contact);
            // Does the same as this view's onClick, but is bound to the icon itself.
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(mConversation);
                    }
                }
            });
            icon.setBackgroundResource(R.drawable.avatar_group_selector);
            FrameLayout.LayoutParams params = getLayoutParamsForAvatar();
            // A one-to-one avatar fills the whole 52dp frame.
            params.width = this.mDesiredWidth;
            params.height = this.mDesiredheight;
            avatarIcons.add(icon);
            addView(icon, params);
        }
    }

    private CircleImageView createImage() {
        CircleImageView image = new CircleImageView(getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return image;
    }

    /**
     * Fresh params on each call, so the gravity and size set for one child do not leak to another.
     */
    private FrameLayout.LayoutParams getLayoutParamsForAvatar() {
        return new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Used as the group-avatar icon's click handler. A null listener makes the click a no-op.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClick(mConversation);
        }
    }
}
