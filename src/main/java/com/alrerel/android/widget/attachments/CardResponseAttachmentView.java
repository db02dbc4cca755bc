/*
 * Shows a card response attachment in a chat list and, when tapped, opens the card it answers in a
 * dialog. init inflates and binds the layout, the binding is released on detach, and it is redone
 * on the next attach, so the bound fields hold views only while that binding is live.
 * setCardAttachment fills the title, and setChatMessage supplies the message whose time is used
 * for the time stamp and the response. The MessageStatusImpl callbacks swap the status icon, and
 * performViewAction reads the answered card from the database by the uuid stored in the
 * attachment's link URL.
 */
package com.alrerel.android.widget.attachments;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alrerel.android.R;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.model.CardResponse;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.serializer.CardInputDeserializer;
import com.alrerel.android.utils.Utils;

import java.sql.SQLException;
import java.util.regex.Pattern;

public class CardResponseAttachmentView extends ChatView implements MessageStatusImpl {
	private static Pattern SEND_TEXT_PATTERN = Pattern.compile("(?: *|^)alrerel:\\/\\/alrerel.com\\/send[?](.*)(:?\\\\b|$)");
	private Attachment mAttachment;
	@BindView(android.R.id.progress)
	ProgressBar mProgress;
	@BindView(R.id.title)
	TextView cardTitle;
	@BindView(R.id.description)
	TextView linkDescription;
	@BindView(R.id.showcase_image)
	ImageView showcaseImage;
	@BindView(R.id.status)
	ImageView mStatusIcon;
	@BindView(R.id.timestamp)
	TextView mTimeStamp;
	private ChatMessage chatMessage;
	/**
	 * -1 means no position has been assigned through setPosition.
	 */
	private int position = -1;
	private Context mContext;
	private ConversationManager mManager;
	Unbinder unbinder;

	@Override
	public ChatMessage getChatMessage() {
		return chatMessage;
	}

	public CardResponseAttachmentView(Context context) {
		super(context);
		init(context);
	}

	public CardResponseAttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CardResponseAttachmentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		inflate(context, R.layout.chat_card_response_attachment, this);
		mManager = ConversationManager.getInstance();
		// The Unbinder is kept so onDetachedFromWindow can release these bindings; since init
		// always sets it, the first detach finds it non-null.
		unbinder = ButterKnife.bind(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// unbinder is null only after a detach, so this rebinds views and the manager when a
		// detached view is attached again; on the first attach the bindings from init are kept.
		if (unbinder == null) {
			unbinder = ButterKnife.bind(this);
			mManager = ConversationManager.getInstance();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// unbind nulls the bound fields. Clearing unbinder afterwards lets onAttachedToWindow see
		// that a rebind is needed, and it keeps the same binding from being unbound twice, which
		// would throw.
		unbinder.unbind();
		unbinder = null;
		mManager = null;
		super.onDetachedFromWindow();
	}

	/**
	 * A null or empty attachment name hides the title instead of showing blank text; a null
	 * attachment changes nothing.
	 */
	public void setCardAttachment(Attachment attachment) {
		mAttachment = attachment;
		if (mAttachment != null) {
			if (!TextUtils.isEmpty(mAttachment.getAttachmentName())) {
				cardTitle.setText(mAttachment.getAttachmentName());
			} else {
				cardTitle.setVisibility(GONE);
			}
			if (!TextUtils.isEmpty(mAttachment.getLinkUrl())) {
			}
		}
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setChatMessage(ChatMessage message) {
		this.chatMessage = message;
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
		displayStatusIcon(R.drawable.ui_icon_send_message_error);
	}

	@Override
	public void displayTimeStamp() {
		if (chatMessage != null) {
			Utils.displayTimeStamp(chatMessage, mTimeStamp);
		}
	}

	/**
	 * Every status callback comes through here. When an attachment is set, its message's sent
	 * value is written as text into the content description, and the icon takes the sent_status id
	 * so it can be found by that id; this needs mAttachment.getMessage() to be non-null.
	 */
	private ImageView displayStatusIcon(int resource) {
		mStatusIcon.setImageResource(resource);
		if (mAttachment != null) {
			mStatusIcon.setContentDescription(String.valueOf(mAttachment.getMessage().getSent()));
			mStatusIcon.setId(R.id.sent_status);
		}
		return mStatusIcon;
	}

	@Override
	public void performViewAction() {
		Log.d("click","card response click");
		// A SQLException from the lookup is only printed and no dialog is shown; no dialog appears
		// either when no attachment has that uuid.
		try {
			ScrollView scrollView = new ScrollView(getContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			scrollView.setLayoutParams(params);

			// In a response attachment, the link URL holds the uuid of the card that was answered.
			Attachment cardAttachment = DBHelper.getByFieldValue("uuid", mAttachment.getLinkUrl(), Attachment.class);
			if (cardAttachment != null) {
				CardAttachmentView view = (CardAttachmentView) LayoutInflater.from(getContext()).inflate(R.layout.chat_card_attachment, scrollView, false);
				ButterKnife.bind(view);
				view.setChatMessage(cardAttachment.getMessage());
				CardResponse response = CardInputDeserializer.gson.fromJson(mAttachment.getInputs(), CardResponse.class);
				// The stored response keeps no sent date (a transient field): it is its message's time.
				response.messageSentDate = chatMessage.getCreated_at();
				view.setInputsResponse(response);
				view.setCardAttachment(cardAttachment, false);
				// The card is stretched to the dialog's width, while the scroll view around it
				// wraps its content.
				View cardView = view.findViewById(R.id.card_attachment);
				ViewGroup.LayoutParams lparams = cardView.getLayoutParams();
				lparams.width = FrameLayout.LayoutParams.MATCH_PARENT;
				cardView.setLayoutParams(lparams);
				scrollView.addView(view, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

				AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(scrollView).create();
				// A transparent window background leaves only the card's own drawing visible.
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				dialog.show();
				// The size is set after show() so that this wrap-content size replaces the size
				// the dialog window takes when shown.
				dialog.getWindow().setLayout(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A clickable text span that hands its listener the text stored by setTextToSend; before that
	 * call the listener receives null.
	 */
	public static class CustomURLSpan extends ClickableSpan {

		OnClickListener listener;
		private String textToSend;

		public CustomURLSpan(OnClickListener listener) {
			this.listener = listener;
		}

		public interface OnClickListener {
			void onClick(String sendText);
		}

		@Override
		public void onClick(View widget) {
			listener.onClick(textToSend);
		}

		public void setTextToSend(String textToSend) {
			this.textToSend = textToSend;
		}
	}
}
