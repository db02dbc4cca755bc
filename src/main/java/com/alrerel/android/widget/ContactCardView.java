/*
 * Card showing a contact's avatar, first name, position and how long they've been using the app,
 * plus a say-hello button whose press is reported to a listener. setContact stores the contact but
 * updates only the avatar. The text fields, and the choice between the button and the sent label,
 * are refreshed by updateView, which runs only from setSaidHello. If setContact hasn't been called
 * first, the text steps fail inside updateView's catch and only the button state is applied.
 */
package com.alrerel.android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alrerel.android.R;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.utils.Utils;
import com.squareup.phrase.Phrase;

import timber.log.Timber;

public class ContactCardView extends RelativeLayout {
	AlrerelContact mContact;

	@BindView(R.id.user_profile)
	AvatarIcon mProfilePic;

	@BindView(R.id.user_name)
	TextView mContactName;

	@BindView(R.id.user_using_since)
	TextView mContactSince;

	@BindView(R.id.user_designation)
	TextView mContactPosition;

	@BindView(R.id.say_hello)
	Button mSayHello;

	@BindView(R.id.hello_sent)
	TextView mHelloSent;

	private Activity mActivity;

	public interface CardUiListener {
		void onSayHello(AlrerelContact contact);
	}

	private CardUiListener mListener;

	public ContactCardView(Context context) {
		super(context);
		init(context);
	}

	public ContactCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ContactCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Inflates the card layout into this view, so the BindView fields can be bound right
		// after.
		inflate(context, R.layout.company_card_item, this);
		ButterKnife.bind(this);
	}

	public void setContact(AlrerelContact contact) {
		mContact = contact;
		Timber.d("mContact view : " + mContact);
		mProfilePic.setContact(mContact);
	}

	public void setListener(CardUiListener listener) {
		mListener = listener;
	}

	private void updateView() {
		Timber.d("mContactName : "  + mContactName);
		// Any failure while filling the texts, such as a null contact or a non-numeric day count,
		// is logged and skipped so the button state below still gets set.
		try {
			mContactName.setText(mContact.getFirstName());
			mContactPosition.setText(mContact.getPosition());
			setUserSince();

		} catch (Exception ex) {
			Timber.e(ex, "Some exception occurred");
		}

		Timber.e("Said Hello: %s", mSaidHello);

		// Once hello has been sent, the button is hidden and the sent label shown; otherwise it is
		// the reverse.
		if (mSaidHello) {
			Timber.e("Toggling visibility...");
			mSayHello.setVisibility(GONE);
			mHelloSent.setVisibility(VISIBLE);
		} else {
			mSayHello.setVisibility(VISIBLE);
			mHelloSent.setVisibility(GONE);
		}
	}

	private void setUserSince() {
		String since = Utils.getDaysLapse(mContact.getJoinedDate());
		CharSequence text;
		// getDaysLapse returns the count as a string, parsed here to pick the text. "0" and "1"
		// choose fixed strings, while anything else, such as "12", fills total_days with "12".
		if (Integer.valueOf(since) == 0) {
			text = Phrase.from(getContext(), R.string.using_alrerel_for_0_days)
				.format();
		} else if (Integer.valueOf(since) == 1) {
			text = Phrase.from(getContext(), R.string.using_alrerel_for_1_day).format();
		} else {
			text = Phrase
				.from(getContext(), R.string.using_alrerel_for)
				.put("total_days", since)
				.format();
		}
		mContactSince.setText(text);
	}

	@OnClick(R.id.say_hello)
	public void onHello(Button btn) {
		Timber.d("---- contact at position : " + mContact);
		// Clicks are ignored when no listener is set.
		if (mListener != null) {
			mListener.onSayHello(mContact);
		}
	}

	boolean mSaidHello = false;
	public void setSaidHello(boolean saidHello) {
		Timber.e("User Said Hello");
		mSaidHello = saidHello;
		updateView();
	}
}
