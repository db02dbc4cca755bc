/*
 * Shows an incoming bot message that is still being composed. It reuses the other-party row's
 * avatar and container but supplies its own layout, which the parent's init inflates through the
 * getLayoutResourceId override. It hides the sender name, plays an animated grey-dots GIF and puts
 * the message text into a new secondary text view. setMessage rebuilds the container contents on
 * every call.
 */
package com.alrerel.android.widget.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.widget.SecondaryTextView;
import com.bumptech.glide.Glide;

public class RowBotTyping extends RowItemOther {
	
	private ImageView animationView;

	public RowBotTyping (Context context, int position) {
		super(context, position);
	}

	public RowBotTyping (Context context, AttributeSet attrs, int position) {
		super(context, attrs, position);
	}

	public RowBotTyping (Context context, AttributeSet attrs, int defStyle, int position) {
		super(context, attrs, defStyle, position);
	}
	
	@Override
	public int getLayoutResourceId() {
		return R.layout.chat_row_bot_typing;
	}
	
	@Override
	public void setMessage(ChatMessage message) {
		mChatMessage = message;
		setBackground(Ui.getDrawableFromAttr(getContext(), R.attr.chat_row_other_bg));
		AlrerelContact other = message.getContact();
		mUserName.setVisibility(View.GONE);
		
		// Null content is replaced with an empty string, so the slide-in runs only once per
		// message object. The avatar starts one avatar width to the left of its place and animates
		// to offset 0 over 500 ms.
		if (message.getContent() == null) {
			message.setContent("");
			
			// pop in on first message
			mAvatar.setX(-mAvatar.getWidth());
			mAvatar.animate().translationX(0).setDuration(500);
		}
		mAvatar.setSecret(mChatMessage.isSecret());
		mAvatar.setContact(other);
		animationView = (ImageView)findViewById(R.id.animation);
		Glide.with(AlrerelApp.getContext()).load(Integer.valueOf(R.drawable.dots_grey)).asGif().into(animationView);
		// Clearing the container first keeps repeated setMessage calls from stacking one text view
		// on top of another.
		getContainer().removeAllViews();
		SecondaryTextView tv = new SecondaryTextView(getContext());
		tv.setText(message.getContent());
		getContainer().addView(tv, getDefaultLayoutParams());
	}
}
