/*
 * Base for chat views that show an image. It adds a helper that returns a softly blurred copy of a
 * bitmap, made with the RenderScript blur intrinsic.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;

import com.alrerel.android.widget.attachments.ChatView;

public abstract class ChatViewWithImage extends ChatView {

	private static final String TAG = ChatViewWithImage.class.getName();
	/**
	 * Blur radius in pixels. The RenderScript blur intrinsic accepts values above 0 and up to 25.
	 */
	private static final float BLUR_RADIUS = 1.5f;

	public ChatViewWithImage(Context context) {
		super(context);
	}

	public ChatViewWithImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatViewWithImage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}


	/**
	 * Returns null for null input. If any step throws, it returns the input bitmap itself rather
	 * than a blurred copy, so callers can't assume the result is a separate bitmap.
	 */
	protected Bitmap blur(Bitmap sentBitmap) {
		Bitmap blurredBitmap = null;
		if (sentBitmap == null) {
			return null;
		} else {
			try {
				// The mutable copy receives the output, leaving the input bitmap untouched.
				blurredBitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
				RenderScript renderScript = RenderScript.create(getContext());

				Allocation tmpIn = Allocation.createFromBitmap(renderScript, sentBitmap);
				Allocation tmpOut = Allocation.createFromBitmap(renderScript, blurredBitmap);

				//Intrinsic Gausian blur filter
				ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
				theIntrinsic.setRadius(BLUR_RADIUS);
				theIntrinsic.setInput(tmpIn);
				// forEach runs the blur over the whole input into tmpOut, which is then copied
				// back into the mutable copy.
				theIntrinsic.forEach(tmpOut);
				tmpOut.copyTo(blurredBitmap);
				// Native RenderScript resources are released only after the result is already in
				// the bitmap.
				tmpIn.destroy();
				tmpOut.destroy();
				theIntrinsic.destroy();
				renderScript.destroy();
			} catch (Exception ignored) {
				blurredBitmap = sentBitmap;
			}
		}
		return blurredBitmap;
	}
}
