/*
 * Shows a shared contact in a chat. setContactAttachment parses the attachment's info JSON into a
 * ContactAttachmentData, fills the name from a Phrase template, and fills a second line from the
 * first email or else the first phone. It also keeps the attachment's message, which the time
 * stamp and the status icon read, so it must run before those callbacks for them to use it. In the
 * retry state the icon gets a touch area set through TouchDelegator and opens a retry dialog when
 * tapped.
 */
package com.alrerel.android.widget.attachments;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.R;
import com.alrerel.android.model.ContactAttachmentData;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.TouchDelegator;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.squareup.phrase.Phrase;

public class ContactAttachmentView extends ChatView implements MessageStatusImpl {
	@BindView(R.id.name) TextView mContactName;
	@BindView(R.id.email) TextView mContactEmail;
	@BindView(R.id.status) ImageView mStatusIcon;
	@BindView(R.id.timestamp) TextView mTimeStamp;
	ChatMessage mChatMessage;
	/**
	 * One Phrase formatter lasts for the view's life; each setContactAttachment call puts both
	 * keys again, replacing the previous contact's values.
	 */
	Phrase mFormatter;
	public ContactAttachmentView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		mFormatter = Phrase.from(context, R.string.contact_attachment_name);
		inflate(context, R.layout.chat_contact_attachment, this);
		ButterKnife.bind(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public void setContactAttachment(Attachment attachment) {
		// Gson returns null for a null or empty info string, which leads to the "No name" branch
		// below.
		ContactAttachmentData contact = new Gson().fromJson(attachment.getInfo(),
				ContactAttachmentData.class);

		CharSequence name;
		if (contact != null) {
			// Phrase throws if the template lacks either key, if a key it uses is left unset, or
			// if a value is null. The string resource must therefore use these two keys, and
			// nullToEmpty keeps a missing name part from failing the format.
			name = mFormatter.put("firstname", Strings.nullToEmpty(contact.getFirstName()))
					.put("lastname", Strings.nullToEmpty(contact.getLastName())).format();


			String contactEmail = null;
			if (contact.getEmails() != null && contact.getEmails().size() > 0) {
				contactEmail = contact.getEmails().get(0);
			}

			String phoneNumber = null;
			if (contact.getPhones() != null && contact.getPhones().size() > 0) {
				phoneNumber = contact.getPhones().get(0);
			}

			// An email is preferred over a phone number; with neither, this field keeps whatever
			// text it already had.
			if (!TextUtils.isEmpty(contactEmail)) {
				mContactEmail.setText(contactEmail);
			} else if (!TextUtils.isEmpty(phoneNumber)) {
				mContactEmail.setText(phoneNumber);
			}
		} else {
			name = "No name";
			// A contact that fails to parse is reported both as a log line and as an exception,
			// and the view still shows the fallback name.
			LogUtils.crashlyticsLog("Problem fetching name of contact");
			LogUtils.crashlyticsLog(new Exception("Problem fetching name of contact"));
		}
		mContactName.setText(name);
		mChatMessage = attachment.getMessage();
	}

	@Override
	public void displaySendingStatus() {
		displayStatusIcon(R.drawable.timer_icon_new);
	}

	@Override
	public void displaySentStatus() {
		displayStatusIcon(R.drawable.ui_icon_delivered);
	}

	@Override
	public void displaySeenStatus() {
		displayStatusIcon(R.drawable.read_msg_icon);
	}

	@Override
	public void displayRetryStatus() {
		ImageView status = displayStatusIcon(R.drawable.ui_icon_send_message_error);
		TouchDelegator.delegate(status, 16, 16, 20, 20);
		// Only the retry state makes the icon clickable, and the dialog it opens has one button
		// that just dismisses it.
		status.setClickable(true);
		status.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Ui.retry(getContext(), getResources().getString(R.string.retry_title),getResources().getString(R.string.retry_text), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
		});
	}

	@Override
	public void displayTimeStamp() {
		if (mChatMessage != null) {
			Utils.displayTimeStamp(mChatMessage, mTimeStamp);
		}
	}

	@Override
	public void performViewAction() {

	}

	private ImageView displayStatusIcon(int resource) {

		mStatusIcon.setImageResource(resource);
		if (mChatMessage != null) {
			// With a message set, its sent value becomes the content description and the icon
			// takes the sent_status id.
			mStatusIcon.setContentDescription(String.valueOf(mChatMessage.getSent()));
			mStatusIcon.setId(R.id.sent_status);
		}
		return mStatusIcon;
	}
}
