/*
 * Token input that turns contacts into chips. Each token object is a ContactModel shown as a small
 * inflated view with its name. Free text the user commits becomes a ContactModel whose id and name
 * are both that text. The tokenizer passed to setTokenizer is kept so clearTypedText can find
 * where the current typed fragment starts.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.QwertyKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.alrerel.android.R;
import com.google.common.base.Strings;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.List;

public class ContactChipsTextView extends TokenCompleteTextView {

	LayoutInflater mInflater;


	public ContactChipsTextView(Context context) {
		super(context);
		init(context);
	}

	public ContactChipsTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ContactChipsTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init (Context context) {
		mInflater = LayoutInflater.from(context);
	}
	
	MultiAutoCompleteTextView.Tokenizer mTokenizer;
	
	@Override
	public void setTokenizer(MultiAutoCompleteTextView.Tokenizer tokenizer) {
		mTokenizer = tokenizer;
		// Kept in a field because getTokenizer returns it. clearTypedText depends on it, so
		// setTokenizer must be called first.
		super.setTokenizer(tokenizer);
	}
	
	public MultiAutoCompleteTextView.Tokenizer getTokenizer() {
		return mTokenizer;
	}

	@Override
	protected View getViewForObject(Object o) {
		ContactModel contact = null;

		try {
			contact = (ContactModel) o;
		} catch (ClassCastException e) {
			new ContactModel("NA", null);
			// An object that isn't a ContactModel is dropped from the tokens and gets no chip
			// view.
			removeObject(o);
			return null;
		}

		// The parent is passed only for layout parameters; the chip is not attached to it.
		View view = mInflater.inflate(R.layout.contact_chips_view, (ViewGroup) getParent(), false);
		TextView name = (TextView) ButterKnife.findById(view, R.id.name);
		name.setText(contact.getName());
		return view;
	}

	@Override
	public Object defaultObject(String completionText) {
		// Typed text with no matching contact becomes a token whose id and name both equal that
		// text.
		return new ContactModel(completionText, completionText);
	}
	
	/**
	 * Empty body, so completion requests do nothing in this view.
	 */
	@Override
	public void performCompletion() {
	}

	@Override
	public void replaceText(CharSequence text) {
		super.replaceText(text);
	}
	
	public void clearTypedText () {
		Editable editable = getText();
		int end = getSelectionEnd();
		// Searches back from the cursor to the start of the current token, and only the text in
		// between is cleared. For example, a comma tokenizer on "Ann, Bo" with the cursor at the
		// end gives the start of "Bo", so only "Bo" is removed.
		int start = getTokenizer().findTokenStart(editable, end);

		String original = TextUtils.substring(editable, start, end);

		if (editable != null) {
			// Records the removed text as a replacement, which QwertyKeyListener uses to restore
			// it on a following backspace.
			QwertyKeyListener.markAsReplaced(editable, start, end, original);
			editable.replace(start, end, "");
		}
	}

	public void clearTokens () {
		List<Object> ojbArray = getObjects();
		// Removes every current token object one by one.
		for (Object object : ojbArray) {
			removeObject(object);
		}
	}
	
	public static class ContactModel {
		private String mUuid;
		private String mName;

		public ContactModel(String uuid, String name) {
			this.mUuid = uuid;
			this.mName = name;
		}

		public String getName() {
			return Strings.nullToEmpty(mName);
		}
		
		public String getUuid() {
			return Strings.nullToEmpty(mUuid);
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || getClass() != o.getClass())
				return false;

			// Compares through the null-to-empty getters, so a null name or id equals an empty
			// one.
			ContactModel contact = (ContactModel) o;
			return getName().equals(contact.getName()) && getUuid().equals(contact.getUuid());
		}

		@Override
		public int hashCode() {
			int result = 3;
			// Hashes the raw fields, but a null field adds 0 and an empty string also hashes to 0.
			// Objects that are equal under equals therefore still get the same hash.
			result = 53 * result + (mName != null ? mName.hashCode() : 0);
			result = 53 * result + (mUuid != null ? mUuid.hashCode() : 0);
			return result;
		}
	}
}
