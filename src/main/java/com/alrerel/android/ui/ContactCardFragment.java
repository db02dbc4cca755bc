/*
 * Shows a single contact in a ContactCardView and handles the "say hello" flow. newInstance packs
 * the contact into the arguments with Parceler, and onCreate unpacks it, so construction must go
 * through newInstance. onActivityCreated then hands the card the contact, this fragment as its
 * listener and the current said-hello flag. When the card asks to say hello, a
 * ConversationDialogFragment opens with this fragment as its target. onMessageSent marks the card
 * as greeted and posts a HelloEvent on the default EventBus.
 */
package com.alrerel.android.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;

import com.alrerel.android.R;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.widget.ContactCardView;

import de.greenrobot.event.EventBus;

import org.parceler.Parcels;

public class ContactCardFragment extends AbstractBaseFragment implements MessageDispatched, ContactCardView.CardUiListener {

	@BindView(R.id.contact_card) ContactCardView mCardView;

	private static final String KEY_CONTACT = "contact";

	private AlrerelContact mContact;

	public static ContactCardFragment newInstance(AlrerelContact contact) {
		ContactCardFragment fragment = new ContactCardFragment();
		Bundle args = new Bundle();
		args.putParcelable(KEY_CONTACT, Parcels.wrap(contact));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mContact = (AlrerelContact) Parcels.unwrap(getArguments().getParcelable(KEY_CONTACT));
		}
		// This check covers missing arguments as well as a bundle whose wrapped contact unpacks to
		// null, so every later method can rely on mContact being set.
		if (mContact == null) {
			throw new IllegalArgumentException("Fragment requires contact object to be provided in the bundle");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflateLayout(R.layout.fragment_contact_card, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mCardView.setContact(mContact);
		mCardView.setListener(this);
		// The flag is applied here so that a value set through saidHelloForContact before the view
		// existed still reaches the card.
		mCardView.setSaidHello(mSaidHello);
	}

	@Override
	public void onMessageSent(AlrerelContact to, String message) {
		// The view may already be unbound when this callback arrives; the card is updated only
		// while it exists, but the event is posted either way.
		if (mCardView != null) {
			mCardView.setContact(to);
			mCardView.setSaidHello(true);
		}
		EventBus.getDefault().post(new HelloEvent(to));
	}

	@Override
	public void onSayHello(AlrerelContact contact) {
		ConversationDialogFragment dialog = ConversationDialogFragment.newInstance(contact);
		// The fragment is registered as the dialog's target under request code 1000.
		dialog.setTargetFragment(this, 1000);
		dialog.show(getActivity().getFragmentManager(), "conv_dialog");
	}

	public AlrerelContact getContact() {
		return mContact;
	}

	public String getUniqueKey() {
		return mContact.getLayerId();
	}

	boolean mSaidHello = false;
	public void saidHelloForContact(boolean b) {
		mSaidHello = b;
		mCardView.setSaidHello(b);
	}

	/**
	 * HelloEvent is an inner, non-static class, so each event holds a reference to the fragment
	 * that created it. Its own mContact field shadows the fragment's field, so the constructor
	 * stores the greeted contact only in the event.
	 */
	public class HelloEvent {
		public HelloEvent(AlrerelContact contact) {
			mContact = contact;
		}

		AlrerelContact mContact;
		public AlrerelContact getContact() {
			return mContact;
		}
	}
}
