/*
 * Shows a message whose attachment carries a JSON list of cards as a horizontal row of card views.
 * setCardAttachment parses the list with CardInputDeserializer.gson and copies each card into a
 * new CARD-type Attachment. It then inflates one CardAttachmentView per Attachment into the
 * scrolling container. Each card view gets the carousel's current chat message, so setChatMessage
 * must come before setCardAttachment for the cards to see it. The status callbacks only swap the
 * status icon, and CarouselAdapter offers the same card binding through a RecyclerView.
 */
package com.alrerel.android.widget.attachments;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.R;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.serializer.CardInputDeserializer;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CarouselAttachmentView extends ChatView implements MessageStatusImpl {

	private Context mContext;
	private HorizontalScrollView carouselView;
	private LinearLayout attachmentsContainer;
	/**
	 * Holds the Attachments built from parsed cards; every constructor creates this list before
	 * init runs.
	 */
	private ArrayList<Attachment> attachments;
	private ChatMessage chatMessage;
	private Attachment mAttachment;

	@BindView(R.id.status)
	ImageView mStatusIcon;
	@BindView(R.id.timestamp)
	TextView mTimeStamp;

	@Override
	public ChatMessage getChatMessage() {
		return chatMessage;
	}

	public CarouselAttachmentView(Context context) {
		super(context);
		attachments = new ArrayList<>();
		init(context);
	}

	public CarouselAttachmentView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		attachments = new ArrayList<>();
		init(context);
	}

	public CarouselAttachmentView(Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		attachments = new ArrayList<>();
		init(context);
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
	 * When an attachment is set, its message's sent value becomes the content description and the
	 * icon takes the sent_status id; this needs getMessage() to be non-null.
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

	}

	private void init(Context context) {
		mContext = context;
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		inflate(context, R.layout.chat_carousel_attachment, this);
		// Binding runs right after inflation, so the status and time stamp views are available as
		// soon as the view is constructed.
		ButterKnife.bind(this);
		carouselView = (HorizontalScrollView) findViewById(R.id.carousel_view);
		attachmentsContainer = (LinearLayout) findViewById(R.id.attachments_container);
	}

	public void setChatMessage(ChatMessage message) {
		this.chatMessage = message;
	}

	public void setCardAttachment(Attachment attachment) {
		mAttachment = attachment;
		if (mAttachment != null) {
			String cardsJson = mAttachment.getInputs();
			// A null inputs string leaves the carousel without cards.
			if (cardsJson != null) {
				List<ModelMessage.Card> cards = CardInputDeserializer.gson.fromJson(cardsJson, new TypeToken<List<ModelMessage.Card>>() {
				}.getType());
				// build an attachment for each card
				for (int i = 0; i < cards.size(); i++) {
					ModelMessage.Card card = cards.get(i);
					// Card fields map onto Attachment fields as follows. The showcase image uuid
					// goes into the showcase URL, the links are serialized as JSON into the link
					// URL, and the inputs are re-serialized with the same Gson used to read them.
					Attachment cardAttachment = new Attachment();
					cardAttachment.setAttachmentType(MessageContentType.CARD.value());
					cardAttachment.setAttachmentName(card.title);
					cardAttachment.setUUID(card.uuid);
					cardAttachment.setDescription(card.description);
					cardAttachment.setLinkShowCaseUrl(card.showcase_image_uuid);
					cardAttachment.setLinkUrl(new Gson().toJson(card.links));
					cardAttachment.setInputs(CardInputDeserializer.gson.toJson(card.inputs));
					// The base-64 image is copied into info only when the card carries one; width
					// and height are set only when mobile image metadata exists.
					if (card.showcaseImage != null) {
						cardAttachment.setInfo(card.showcaseImage.base_64);
					}
					if (card.showcase_image_meta != null && card.showcase_image_meta.mobile != null) {
						cardAttachment.setWidth(card.showcase_image_meta.mobile.width);
						cardAttachment.setHeight(card.showcase_image_meta.mobile.height);
					}
					attachments.add(cardAttachment);
				}
				LayoutInflater layoutInflater = LayoutInflater.from(mContext);
				for (int i = 0; i < attachments.size(); i++) {
					Attachment cardAttachment = attachments.get(i);
					// The view is inflated with attachmentsContainer as parent but not attached,
					// so it gets LinearLayout params and the cast below holds; addView attaches it
					// afterwards.
					CardAttachmentView view = (CardAttachmentView) layoutInflater.inflate(R.layout.chat_card_attachment_carousel, attachmentsContainer, false);
					ButterKnife.bind(view);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
					params.height = LayoutParams.MATCH_PARENT;
					// Width comes from Ui.dp(250) and height matches the container; once the cards
					// together are wider than the viewport, the HorizontalScrollView lets the row
					// scroll.
					params.width = Ui.dp(250);
					params.weight = 1;
					view.setChatMessage(this.chatMessage);
					// true is the flag CardAttachmentView.setCardAttachment takes here for
					// carousel cards; the dialog in CardResponseAttachmentView passes false.
					view.setCardAttachment(cardAttachment, true);
					attachmentsContainer.addView(view);
				}
				// Posting queues the invalidate on the UI thread to run after the current work,
				// once the new card views have been added.
				this.post(new Runnable() {
					@Override
					public void run() {
						CarouselAttachmentView.this.invalidate();
					}
				});
			}
		}
	}

	public static class CarouselViewHolder extends RecyclerView.ViewHolder {
		public CarouselViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Serves the same card views through a RecyclerView. There is one item per Attachment in the
	 * list given at construction, and the count is read from that list's current size.
	 */
	public static class CarouselAdapter extends RecyclerView.Adapter<CarouselViewHolder> {
		private final LayoutInflater layoutInflater;
		private Context context;
		private ChatMessage chatMessage;
		private ArrayList<Attachment> attachments;

		public CarouselAdapter(Context context, ChatMessage chatMessage, ArrayList<Attachment> attachments) {
			this.context = context;
			this.chatMessage = chatMessage;
			this.attachments = attachments;
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public CarouselViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			CardAttachmentView view = (CardAttachmentView) layoutInflater.inflate(R.layout.chat_card_attachment, parent, false);
			ButterKnife.bind(view);
			CarouselViewHolder viewHolder = new CarouselViewHolder(view);
			return viewHolder;
		}

		/**
		 * The chat message is set before the attachment so the card view has it while filling
		 * itself, the same order the carousel uses.
		 */
		@Override
		public void onBindViewHolder(CarouselViewHolder holder, int position) {
			((CardAttachmentView) holder.itemView).setChatMessage(this.chatMessage);
			((CardAttachmentView) holder.itemView).setCardAttachment(attachments.get(position), true);
		}

		@Override
		public int getItemCount() {
			return attachments.size();
		}

		public void setChatMessage(ChatMessage chatMessage) {
			this.chatMessage = chatMessage;
		}
	}
}
