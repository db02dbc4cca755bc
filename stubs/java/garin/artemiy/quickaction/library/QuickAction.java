// Replacement for the quickaction library (not served): a popup below an anchor view that shows the given layout,
// with the message put in the first TextView of the message view. A tap on the popup or outside it closes it.
package garin.artemiy.quickaction.library;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {
    private final PopupWindow mPopup;
    private PopupDismissedListener mListener;
    private boolean mTapped;

    /**
     * onDismiss gets true when the popup was closed by a tap on itself, false when closed otherwise.
     */
    public interface PopupDismissedListener {
        void onDismiss(boolean info);
    }

    public QuickAction(Context context, int animationStyle, View rootView, View messageView, String message) {
        TextView text = findText(messageView);
        if (text != null) {
            text.setText(message);
        }
        mPopup = new PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopup.setAnimationStyle(animationStyle);
        mPopup.setOutsideTouchable(true);
        mPopup.setBackgroundDrawable(new ColorDrawable(0));
        rootView.setOnClickListener(v -> {
            mTapped = true;
            mPopup.dismiss();
        });
        mPopup.setOnDismissListener(() -> {
            if (mListener != null) {
                mListener.onDismiss(mTapped);
            }
        });
    }

    private static TextView findText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView text = findText(group.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    public void setPopupDismissedListener(PopupDismissedListener listener) {
        mListener = listener;
    }

    public void show(View anchor) {
        mTapped = false;
        mPopup.showAsDropDown(anchor);
    }
}
