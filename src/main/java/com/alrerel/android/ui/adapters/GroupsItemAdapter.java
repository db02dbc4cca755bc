/*
 * Binds a list of group conversations to RecyclerView rows that show pin and mute icons, an
 * avatar, the group name, a relative "Active" time and a comma-separated member list.
 * onCreateViewHolder inflates a row, and the holder looks up its subviews once. onBindViewHolder
 * fills those subviews from the conversation at that position. The holder is itself the click
 * listener for both the row and the avatar, and it reads the clicked conversation back from the
 * same list the constructor stored. A click opens the chat screen only for conversations that
 * report themselves as groups.
 */
package com.alrerel.android.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alrerel.android.R;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.ui.ChatActivity;
import com.alrerel.android.ui.interfaces.AvatarIconListener;
import com.alrerel.android.widget.ConversationIconView;
import com.alrerel.android.widget.SecondaryTextView;
import com.alrerel.android.widget.TitleTextView;

import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class GroupsItemAdapter extends RecyclerView.Adapter<GroupsItemAdapter.GroupsViewHolder> {

	List<Conversation> mGroupConversations;
	private AvatarIconListener listener;

	public GroupsItemAdapter(List<Conversation> conversations, AvatarIconListener listener) {
		this.mGroupConversations = conversations;
		this.listener = listener;
	}

	@Override
	public GroupsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.groups_item_view, viewGroup, false);
		GroupsViewHolder holder = new GroupsViewHolder(itemView);
		return holder;
	}

	@Override
	public void onBindViewHolder(GroupsViewHolder groupsViewHolder, int i) {
		Conversation conv = mGroupConversations.get(i);
		// A null entry skips binding entirely, so a recycled holder keeps whatever it last showed.
		if (conv != null) {
			groupsViewHolder.mGroupPinIcon.setVisibility(conv.isPinned() ? View.VISIBLE : View.GONE);
			groupsViewHolder.mGroupMuteIcon.setVisibility(conv.isMuted() ? View.VISIBLE : View.GONE);
			groupsViewHolder.mGroupAvatar.setConversation(conv, listener);
			// Avatar taps are routed to the holder's onClick, the same handler as the whole row.
			groupsViewHolder.mGroupAvatar.setOnClickListener(groupsViewHolder);
			groupsViewHolder.mGroupTitleTextView.setText(conv.getConvName());
			setLastActiveText(conv, groupsViewHolder.mGroupActiveText);
			String groupMembers = getGroupMembersWithCreatorAsFirst(conv.getMembersList(), conv);
			if (groupMembers != null) {
				groupsViewHolder.mGroupMembersTextView.setText(groupMembers);
			} else {
				groupsViewHolder.mGroupMembersTextView.setText("");
			}
		}
	}

	@Override
	public int getItemCount() {
		return mGroupConversations.size();
	}

	public class GroupsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView mGroupPinIcon;
		ImageView mGroupMuteIcon;
		ConversationIconView mGroupAvatar;
		TitleTextView mGroupTitleTextView;
		SecondaryTextView mGroupActiveText;
		SecondaryTextView mGroupMembersTextView;

		public GroupsViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			mGroupPinIcon = itemView.findViewById(R.id.group_pin);
			mGroupMuteIcon = itemView.findViewById(R.id.group_mute);

			mGroupAvatar = itemView.findViewById(R.id.group_avatar);
			mGroupTitleTextView = itemView.findViewById(R.id.group_title);
			mGroupActiveText = itemView.findViewById(R.id.group_last_seen);
			mGroupMembersTextView = itemView.findViewById(R.id.group_members);
		}

		@Override
		public void onClick(View view) {
			int pos = getPosition();
			Timber.d("onClick of item position " + pos);
			// The position is checked against the list size before indexing, so a position past
			// the end does nothing.
			if (pos < mGroupConversations.size()) {
				Conversation c = mGroupConversations.get(pos);
				if (c.isGroup()) {
					// The conversation id is passed as a string, next to its uuid and name.
					ChatActivity.open(view.getContext(), 102, c.getUuid(), c.getConvName(), String.valueOf(c.getId()), null);
				}
			}
		}
	}

	/**
	 * Shows how long ago the group was active, measured from the last message or, when there is
	 * none, from when the group was created.
	 */
	private void setLastActiveText(Conversation conv, SecondaryTextView mGroupActiveText) {
		Date d = conv.getLastMsgTime();
		if (null == d) {
			d = conv.getCreatedAt();
		}
		// With a minimum resolution of one day, the text counts whole days rather than minutes or
		// hours.
		CharSequence seq = DateUtils.getRelativeTimeSpanString(d.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS);
		mGroupActiveText.setText("Active " + seq);
	}

	/**
	 * Builds the member line with "You" always included. With no creator it returns "You, "
	 * followed by the member names, so members A and B give "You, A, B". With a creator, that
	 * contact's name is moved to the front and "You" goes last. For Ann (creator), Bo and Cy the
	 * result is "Ann, Bo, Cy, You". If the creator is not among the members, the result for Bo and
	 * Cy is "Bo, Cy, You".
	 */
	private String getGroupMembersWithCreatorAsFirst(List<Member> members, Conversation conversation) {
		AlrerelContact creator = conversation.getCreator();
		StringBuffer sb = new StringBuffer();
		String strText = null;
		String strAdmin = null;
		String seperator = "";

		if (creator  == null) {
			sb.append("You, ");
			for (Member member : members) {
				if (member != null) {
					sb.append(seperator);
					sb.append(member.getContact().getFirstName());
				}
				// The separator is set even after a null member, so the first name is never
				// preceded by a comma and every later name is.
				seperator = ", ";
			}
			strText = sb.toString();
		} else if (creator  != null) {
			for (Member member : members) {
				if (member != null) {
					AlrerelContact contact = member.getContact();
					// Contacts are matched to the creator by id rather than by object, and the
					// creator is left out of the joined list.
					if (contact.getId() == creator.getId()) {
						Timber.d("Admin is " + contact);
						strAdmin = contact.getFirstName();
						continue;
					}
					sb.append(seperator);
					sb.append(contact.getFirstName());
					seperator = ", ";
				}
			}
			if (strAdmin == null) {
				// Creator is not among the members
				sb.append(", You");
				strText = sb.toString();
			} else {
				if (sb.length() == 0) {
					sb.append("You");
				} else {
					sb.append(", You");
				}
				strText = strAdmin + ", " + sb.toString();
			}
		}

		return strText;
	}


}
