/*
 * Shows one form attachment in a chat: its name, either a server reference number or a progress
 * spinner, a delivery status icon and a timestamp. Callers pass the message through setChatMessage
 * and then the attachment through setFileAttachment, which reloads the attachment from the
 * database and picks one of three display states. Bound child views exist only between binding and
 * unbinding, so attaching, detaching and setFileAttachment each rebind when needed.
 * performViewAction and the error icon either open FormActivity for a form that has a server URI
 * or offer a manual retry, which resets the try count and posts a RetryMessageEvent.
 */
package com.alrerel.android.widget.attachments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alrerel.android.R;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.events.RetryMessageEvent;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.ui.FormActivity;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;

import de.greenrobot.event.EventBus;

public class FormAttachmentView extends ChatView implements MessageStatusImpl {

    @BindView(android.R.id.progress)
    ProgressBar mProgress;

    @BindView(R.id.textViewFileName)
    TextView textViewFileName;

    @BindView(R.id.textViewFileSize)
    TextView textViewFileSize;

    @BindView(R.id.ivFile)
    ImageView ivFile;

    @BindView(R.id.status)
    ImageView mStatusIcon;

    @BindView(R.id.timestamp)
    TextView mTimeStamp;

    private ConversationManager mManager;
    Unbinder unbinder;
    private Context mContext;

    public FormAttachmentView(Context context) {
        super(context);

        init(context);
    }

    public FormAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public FormAttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    /**
     * Inflating must come before binding, because ButterKnife finds the child views inside the
     * layout just added to this view.
     */
    private void init(Context context) {
        mContext = context;

        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        inflate(context, R.layout.chat_form_attachment, this);

        mManager = ConversationManager.getInstance();

        unbinder = ButterKnife.bind(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detach unbinds and nulls the unbinder, so a view that comes back to a window binds its
        // fields again here.
        if (unbinder == null) {
            unbinder = ButterKnife.bind(this);
        }
        mManager = ConversationManager.getInstance();
    }

    @Override
    protected void onDetachedFromWindow() {
        // This sets every bound view field to null. The binding is created again on attach.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        mManager = null;
        super.onDetachedFromWindow();
    }

    private ChatMessage chatMessage;

    private Attachment mAttachment;

    public void setFileAttachment(Attachment attachment) {
        // Rebinding here keeps the view fields non-null when data is set on a detached view.
        if (unbinder == null) {
            unbinder = ButterKnife.bind(this);
        }
        mAttachment = attachment;

        try {
            // The passed object is replaced by the stored row with the same id; if the lookup
            // throws, the passed object is kept, and a null argument makes getId throw inside this
            // try, leaving mAttachment null.
            mAttachment = DBHelper.getByFieldValue("id", attachment.getId(), Attachment.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The attachment could not be loaded from the database: log details and bail out
        if (mAttachment == null) {
            if (attachment != null) {
                // Either getter chain can throw, so the fallback logs only the tag and the
                // exception.
                try {
                    LogUtils.crashlyticsLog("ATTACHMENT_NOT_FOUND_IN_DB", "msguuid: " + attachment.getMessage().getUuid());
                    LogUtils.crashlyticsLog("ATTACHMENT_NOT_FOUND_IN_DB", "form uuid: " + attachment.getServerUri());
                } catch (Exception e) {
                    LogUtils.crashlyticsLog("ATTACHMENT_NOT_FOUND_IN_DB");
                    LogUtils.crashlyticsLog(e);
                }
            }
            return;
        }

        if (textViewFileName != null && mAttachment != null) {
            textViewFileName.setText(mAttachment.getAttachmentName());
        }

        // More than two tries with no server id puts the message in sent state 2, which the branch
        // below and performViewAction treat as the retry case; setChatMessage must have been
        // called first.
        if (mAttachment.getTryCount() > 2 && mAttachment.getServerUuid() == 0) {
            chatMessage.setSent(2);
        }

        // Example: serverUuid 0, tryCount 3 sets state 2 above, so the file icon shows with empty
        // size text; serverUuid 0, tryCount 1 and another sent state shows only the spinner.
        if (mAttachment.getServerUuid() != 0) {
            textViewFileSize.setText(String.format(getResources().getString(R.string.form_reference), mAttachment.getServerUuid()));
            mProgress.setVisibility(GONE);
            ivFile.setVisibility(VISIBLE);
        } else if (chatMessage != null && chatMessage.getSent() == 2) {
            textViewFileSize.setText(null);
            ivFile.setVisibility(VISIBLE);
            mProgress.setVisibility(GONE);
        } else {
            textViewFileSize.setText(null);
            mProgress.setVisibility(VISIBLE);
            ivFile.setVisibility(GONE);
        }
    }

    public void setChatMessage(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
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
        ImageView imageView = displayStatusIcon(R.drawable.ui_icon_send_message_error);

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showManualRetryPopup();
            }
        });
    }

    private void showManualRetryPopup() {

        // A try count of 0 or 1 gives a dialog whose button only dismisses; 2 or more gives one
        // whose button calls tryAgain first.
        if (mAttachment.getTryCount() < 2) {
            /* 1st option */
            AlertDialog dialog = Ui.retry(getContext(), getResources().getString(R.string.retry_title), getResources().getString(R.string.retry_text), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
        } else {

            /* 2nd Option */
            AlertDialog dialog = Ui.retry(getContext(), getResources().getString(R.string.retry), getResources().getString(R.string.lab_retry_now), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tryAgain();
                    dialog.dismiss();
                }
            });
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
        }
    }

    private void tryAgain() {
        // The count drops to 1 and is stored before the event is posted, so the next popup shows
        // the dismiss-only dialog.
        mAttachment.setTryCount(1);
        ConversationManager.getInstance().updateAttachment(mAttachment);
        RetryMessageEvent retryMessageEvent = new RetryMessageEvent(chatMessage);
        // This view only posts the event; it does no resending itself.
        EventBus.getDefault().post(retryMessageEvent);
    }

    @Override
    public void displayTimeStamp() {
        if (chatMessage != null) {
            Utils.displayTimeStamp(chatMessage, mTimeStamp);
        }
    }

    /**
     * With an attachment set, the icon carries the message's sent value as its content description
     * and gets the id R.id.sent_status; it is returned so displayRetryStatus can add its click
     * listener.
     */
    private ImageView displayStatusIcon(int res) {
        mStatusIcon.setImageResource(res);
        if (mAttachment != null) {
            mStatusIcon.setContentDescription(String.valueOf(mAttachment.getMessage().getSent()));
            mStatusIcon.setId(R.id.sent_status);
        }
        return mStatusIcon;
    }

    @Override
    public void performViewAction() {
        if (mAttachment == null) {
            return;
        }
        // With no server URI, only sent state 2 reacts, with the retry popup; otherwise nothing
        // happens.
        if (mAttachment.getServerUri() == null) {
            if(chatMessage.getSent() == 2){
                showManualRetryPopup();
            }
        } else {
            Intent intent = new Intent(getContext(), FormActivity.class);
            intent.putExtra("extra_attachment_uuid", mAttachment.getServerUri());
            intent.putExtra("extra_attachment_name", mAttachment.getAttachmentName());
            getContext().startActivity(intent);
        }
    }
}
