/*
 * Relative layout that acts as a Checkable by keeping its own checked flag and mirroring it to one
 * child view. The child is named through a layout attribute and looked up once inflation is done.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.alrerel.android.R;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	private Checkable mCheckable;
	private int mCheckableId;
	private boolean mChecked;
	
	public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init (context, attrs);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init (context, attrs);
	}

	public CheckableRelativeLayout(Context context) {
		super(context);
		
	}
	
	private void init (Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CheckableRelativeLayout);
			// Index 0 is the first attribute of the CheckableRelativeLayout styleable. If that
			// attribute is absent, the id stays 0.
			mCheckableId = ta.getResourceId(0, 0);
			ta.recycle();
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The child must implement Checkable or this cast throws. If no view has the id,
		// mCheckable stays null and state changes only touch mChecked.
		setCheckable((Checkable)findViewById(mCheckableId));
	}
	
	private void setCheckable (Checkable toChecked) {
		mCheckable = toChecked;
	}

	@Override
	public boolean isChecked() {
		// Reports the layout's own flag, not the child's, so changes made directly on the child
		// aren't seen here.
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		if (mCheckable != null) {
			mCheckable.setChecked(checked);
		}
	}

	@Override
	public void toggle() {
		mChecked = !mChecked;
		if (mCheckable != null) {
			mCheckable.setChecked(mChecked);
		}
	}
	
	

}
