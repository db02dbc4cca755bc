/*
 * Wires the views of a chat compose panel into fields of its target ChatComposePanelView and hooks
 * five of them to the target's click handlers. The constructor looks up each view by resource id
 * inside the given source view, casts it to the field's type and stores it on the target. Each
 * clickable view also gets a DebouncingOnClickListener that calls a handler on the target. The
 * binding keeps its own references to those five clickable views so that unbind can later detach
 * their listeners, after which it clears every bound field and the target itself. Construction
 * must happen on the UI thread, and unbind may run only once.
 */
package com.alrerel.android.widget;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;
import com.rockerhieu.emojicon.EmojiconEditText;

public class ChatComposePanelView_ViewBinding<T extends ChatComposePanelView> implements Unbinder {
  /**
   * The view whose fields are filled. unbind sets it to null, which is how a second unbind call is
   * detected.
   */
  protected T target;

  /**
   * This field and the four View fields below hold the clickable views only so unbind can remove
   * their listeners. The target's own fields are nulled first and can't be used for that.
   */
  private View attachmentView;

  private View emojiView;

  private View botActionToggleView;

  private View sendView;

  private View expiryView;

  @UiThread
  public ChatComposePanelView_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if no view with that id exists under source, or if the view has
    // the wrong class. The quoted description names the field in the error.
    target.mComposePanel = Utils.findRequiredViewAsType(source, R.id.chat_compose_panel, "field 'mComposePanel'", LinearLayout.class);
    target.mPanelContainer = Utils.findRequiredViewAsType(source, R.id.panel_container, "field 'mPanelContainer'", FrameLayout.class);
    target.mBotPanelCloseBtn = Utils.findRequiredViewAsType(source, R.id.closeBotActionPanel, "field 'mBotPanelCloseBtn'", ImageView.class);
    // Clickable views are looked up once as a plain View and cast separately for the field. The
    // same instance is kept for the listener, so the field, the stored reference and the listener
    // all share one view.
    view = Utils.findRequiredView(source, R.id.attachment, "field 'mAttachment' and method 'onAttachmentClick'");
    target.mAttachment = Utils.castView(view, R.id.attachment, "field 'mAttachment'", ImageView.class);
    attachmentView = view;
    // The debouncing listener drops repeated clicks that arrive before the previous one has been
    // dispatched, so a fast double tap calls onAttachmentClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam casts the clicked view to the handler's parameter type. If the type doesn't
        // match, it throws and names the method and argument position.
        target.onAttachmentClick(Utils.<ImageView>castParam(p0, "doClick", 0, "onAttachmentClick", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.emoji, "field 'mEmojiButton' and method 'emojiButtonListener'");
    target.mEmojiButton = Utils.castView(view, R.id.emoji, "field 'mEmojiButton'", ImageView.class);
    emojiView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.emojiButtonListener(Utils.<ImageView>castParam(p0, "doClick", 0, "emojiButtonListener", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.botActionToggle, "field 'mBotActionButton' and method 'botActionButtonListener'");
    target.mBotActionButton = Utils.castView(view, R.id.botActionToggle, "field 'mBotActionButton'", ToggleButton.class);
    botActionToggleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.botActionButtonListener(Utils.<ToggleButton>castParam(p0, "doClick", 0, "botActionButtonListener", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.chat_send, "field 'mSendButton' and method 'sendMessage'");
    target.mSendButton = Utils.castView(view, R.id.chat_send, "field 'mSendButton'", Button.class);
    sendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendMessage(Utils.<Button>castParam(p0, "doClick", 0, "sendMessage", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.message_expiry, "field 'mExpireButton' and method 'expiryButtonListner'");
    target.mExpireButton = Utils.castView(view, R.id.message_expiry, "field 'mExpireButton'", ExpireImageButton.class);
    expiryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The handler takes an ImageButton while the field is typed ExpireImageButton, so this
        // cast checks against the handler's type.
        target.expiryButtonListner(Utils.<ImageButton>castParam(p0, "doClick", 0, "expiryButtonListner", 0));
      }
    });
    // The remaining views are bound as fields only, with no click handling, so unbind just nulls
    // them.
    target.mChatMessage = Utils.findRequiredViewAsType(source, R.id.chat_message, "field 'mChatMessage'", EmojiconEditText.class);
    target.mAudioRecord = Utils.findRequiredViewAsType(source, R.id.audio_note, "field 'mAudioRecord'", ImageButton.class);
    target.tvAudioNoteTimer = Utils.findRequiredViewAsType(source, R.id.audio_note_timer, "field 'tvAudioNoteTimer'", TextView.class);
    target.tvRecordingText = Utils.findRequiredViewAsType(source, R.id.ivBlink, "field 'tvRecordingText'", ImageView.class);
    target.layoutComposeOptions = Utils.findRequiredViewAsType(source, R.id.compose_options, "field 'layoutComposeOptions'", LinearLayout.class);
    target.layoutAudioComposeOptions = Utils.findRequiredViewAsType(source, R.id.audio_compose_options, "field 'layoutAudioComposeOptions'", LinearLayout.class);
    target.inlineBotResponseWidget = Utils.findRequiredViewAsType(source, R.id.inline_bot_response_widget, "field 'inlineBotResponseWidget'", InlineBotResponseWidget.class);
    target.inlineResponseSpinner = Utils.findRequiredViewAsType(source, R.id.inline_response_spinner, "field 'inlineResponseSpinner'", ProgressBar.class);
    target.commandButton = Utils.findRequiredViewAsType(source, R.id.command_button, "field 'commandButton'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call finds target already null and fails here instead of dereferencing the view
    // references that the first call cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mComposePanel = null;
    target.mPanelContainer = null;
    target.mBotPanelCloseBtn = null;
    target.mAttachment = null;
    target.mEmojiButton = null;
    target.mBotActionButton = null;
    target.mSendButton = null;
    target.mExpireButton = null;
    target.mChatMessage = null;
    target.mAudioRecord = null;
    target.tvAudioNoteTimer = null;
    target.tvRecordingText = null;
    target.layoutComposeOptions = null;
    target.layoutAudioComposeOptions = null;
    target.inlineBotResponseWidget = null;
    target.inlineResponseSpinner = null;
    target.commandButton = null;

    // Removing each listener breaks the link from the view back to the target through the
    // anonymous listener, so a view that outlives this binding no longer calls into it.
    attachmentView.setOnClickListener(null);
    attachmentView = null;
    emojiView.setOnClickListener(null);
    emojiView = null;
    botActionToggleView.setOnClickListener(null);
    botActionToggleView = null;
    sendView.setOnClickListener(null);
    sendView = null;
    expiryView.setOnClickListener(null);
    expiryView = null;

    // Nulling target marks the binding as spent, and any further unbind call throws at the check
    // above.
    this.target = null;
  }
}
