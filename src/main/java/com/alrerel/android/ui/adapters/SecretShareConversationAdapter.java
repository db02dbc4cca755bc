/*
 * Backs a list that mixes section headers, conversations and contacts in one list of plain
 * objects, choosing each row's layout and filler from the item's runtime class. getView asks
 * getItemViewType for the row kind, inflates a layout only when no recycled view is passed in,
 * then hands the view to the matching prepare method. Conversation rows get a preview line built
 * by getDisplayableMessage and getMessageContent plus an unread badge. Contact rows show name,
 * first email or phone, presence icon, avatar and an invite button whose look depends on the
 * contact's layer id, invite date and in-progress flag. Header rows are not clickable.
 */
package com.alrerel.android.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.model.AdapterHeaderItem;
import com.alrerel.android.model.PresenceIcons;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.utils.ProfileImageManager;
import com.alrerel.android.widget.ConversationIconView;
import com.alrerel.android.widget.SecondaryTextView;
import com.alrerel.android.widget.UnreadCountImageView;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;

import java.util.List;

import timber.log.Timber;

public class SecretShareConversationAdapter extends BaseAdapter {
	
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_CONVERSATION = 1;
	private static final int TYPE_CONTACT = 2;

	/**
	 * Fetched once at construction; used as the sender shown in a group preview when the
	 * conversation's last message has no sender.
	 */
	AlrerelContact me = ContactsManager.getInstance().getSelf(true);
	private Context context;
	/**
	 * Holds the caller's own list object, so setItems changes the same list the caller passed in.
	 */
	private List<Object> items;
	private Picasso picasso;
	private ProfileImageManager mManager;

	public SecretShareConversationAdapter(Context context, List<Object> items) {
		super();
		this.context = context;
		this.items = items;
		picasso = AlrerelApp.getPicasso();
		mManager = new ProfileImageManager();
	}

	public void setItems(List<Object> items) {
		// A null or empty argument leaves the current rows untouched, so this method can never
		// empty the list.
		if ((items != null) && (items.size() > 0)) {
			this.items.clear();
			this.items.addAll(items);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable across setItems.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows report disabled so they cannot be clicked or selected.
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		Object item = getItem(position);

		// A recycled view is reused as is; the list hands back views of the same type because
		// getItemViewType is consistent per item.
		if (convertView == null) {
			int layoutId = -1;
			switch (type) {
			case TYPE_HEADER:
				layoutId = R.layout.contacts_share_section_header;
				break;
			case TYPE_CONVERSATION:
				layoutId = R.layout.secrect_share_conversation_list_item;
				break;
			case TYPE_CONTACT:
				layoutId = R.layout.all_contacts_share_list_item;
				break;
			}
			convertView = View.inflate(context, layoutId, null);
		}

		switch (type) {
		case TYPE_HEADER:
			prepareHeader((AdapterHeaderItem) item, convertView);
			break;
		case TYPE_CONVERSATION:
			prepareConversation((Conversation) item, convertView);
			break;
		case TYPE_CONTACT:
			prepareContact((AlrerelContact) item, convertView);
			break;
		}

		return convertView;
	}

	private void prepareHeader(AdapterHeaderItem headerItem, View convertView) {
		TextView textViewTitle = (TextView) convertView.findViewById(R.id.title);
		textViewTitle.setText(headerItem.getTitle());
	}

	private void prepareConversation(Conversation conversation, View convertView) {
		TextView tvTitle = ((TextView) convertView.findViewById(R.id.title));
		tvTitle.setText(conversation.getConvName());
		((ConversationIconView) convertView.findViewById(R.id.avatar)).setConversation(conversation, null);
		
		// The message preview and unread badge are filled when the conversation has a last
		// message, and cleared otherwise.
		if (conversation.getLastMsg() != null) {
			SecondaryTextView mMessage = (SecondaryTextView) convertView.findViewById(R.id.message);
			mMessage.setText(getDisplayableMessage(conversation));

			UnreadCountImageView mUnreadCount = (UnreadCountImageView) convertView.findViewById(R.id.unread_count);
			mUnreadCount.setBadgeCount(conversation.getUnreadCount());
		} else {
			((SecondaryTextView) convertView.findViewById(R.id.message)).setText("");
			((UnreadCountImageView) convertView.findViewById(R.id.unread_count)).setBadgeCount(0);
		}
	}

	private void prepareContact(AlrerelContact con, View convertView) {
		// Get the basic parameters for the person
		String name = Strings.nullToEmpty(con.getDisplayName());
		// A missing status becomes "0" before the PresenceIcons lookup.
		String status = Optional.fromNullable(con.getStatus()).or("0");
		String alrerelId = con.getLayerId();
		boolean isContactInviting = con.isContactInviting();
		
		// Shows the first email, else the first phone number, else an empty string; a contact with
		// no email but a phone shows the phone.
		String email = Optional.fromNullable(con.getFirstEmail()).or(Optional.fromNullable(con.getFirstPhoneNumber()).or(""));
		TextView tvName = (TextView) convertView.findViewById(R.id.full_name);
		tvName.setText(name);

		TextView tvEmail = (TextView) convertView.findViewById(R.id.contact_source);
		tvEmail.setText(email);

		ImageView presenceIcon = (ImageView) convertView.findViewById(R.id.contact_status);
		ImageView thumbnail = (ImageView) convertView.findViewById(R.id.avatar);
		
		mManager.getAvatarStoreUri(thumbnail,R.drawable.add_photo, con);
		presenceIcon.setImageResource(PresenceIcons.get(status, false));

		Button mInvite = (Button) convertView.findViewById(R.id.invite_to_alrerel);
		ProgressBar mInviteProgressBar = (ProgressBar) convertView.findViewById(R.id.invite_progress);
		
		// A contact with a non-empty layer id shows neither the invite button nor the progress
		// bar.
		if (!TextUtils.isEmpty(alrerelId)) {
			mInvite.setVisibility(View.GONE);
			mInviteProgressBar.setVisibility(View.GONE);
		} else {
			if(mInviteProgressBar.getVisibility() == View.VISIBLE) {
				mInvite.setVisibility(View.GONE);
			} else {
				mInvite.setVisibility(View.VISIBLE);
			}
			// A non-empty invitedOn switches the button to the invited background, text and orange
			// color; otherwise it uses the invite style.
			if (!TextUtils.isEmpty(con.getInvitedOn())) {
				mInvite.setBackgroundResource(R.drawable.invited_button);
				mInvite.setText(context.getResources().getString(R.string.invited));
				mInvite.setTextColor(context.getResources().getColor(R.color.invited_orange));
			} else {
				mInvite.setBackgroundResource(R.drawable.say_hello_button);
				mInvite.setText(context.getResources().getString(R.string.invite));
				mInvite.setTextColor(context.getResources().getColor(R.color.alrerel_theme_color));
			}
			
			// This final step sets both views on every path: while the contact is being invited
			// the progress bar replaces the button.
			if(isContactInviting) {
				mInviteProgressBar.setVisibility(View.VISIBLE);
				mInvite.setVisibility(View.GONE);
			} else {
				mInviteProgressBar.setVisibility(View.GONE);
				mInvite.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		// Checks header, then contact, then conversation; any other class gets -1, which matches
		// no layout or prepare case.
		return item instanceof AdapterHeaderItem ? TYPE_HEADER : item instanceof AlrerelContact ? TYPE_CONTACT : item instanceof Conversation ? TYPE_CONVERSATION : -1;
	}

	private String getDisplayableMessage(Conversation conv) {
		String content = "";
		// Group previews get the sender's first name as a prefix, e.g. "Ann: hi"; with no sender
		// recorded the current user's name is used.
		if (conv.getType().equals("group")) {
			AlrerelContact contact = conv.getLastMsgBy();
			if (contact == null) {
				contact = me;
			}
			content = contact.getFirstName() + ": ";
		}
		content += getMessageContent(conv);
		return content;

	}

	private String getMessageContent(Conversation conv) {
		String content ="";
		// Reads getLatestMessageOrdered rather than the getLastMsg checked by the caller, so it
		// can still be null and give an empty preview.
		ChatMessage lastMsg = conv.getLatestMessageOrdered();
		Timber.d("ConversationItemHolder :: getMessageContent :: message : " + lastMsg);
		if (lastMsg == null) {
			return "";
		}
		// Anything other than text or mixed content shows its type lowercased in parentheses, e.g.
		// a type "Foo" gives "(foo)".
		if (!MessageContentType.TEXT.value().equals(lastMsg.getContentType()) && !MessageContentType.MIXED.value().equals(lastMsg.getContentType())) {
			content = "(" + lastMsg.getContentType().toLowerCase() + ")";
		} else {
			content = lastMsg.getContent();
		}
		 return content;
	}

	@Override
	public int getViewTypeCount() {
		// The list keeps a separate recycle pool for each view type up to this count.
		return 4;
	}
}
