/*
 * Fills one row of a contact list that is shown when there are no conversations yet, and lets the
 * user start a chat with, or invite, that contact. onSetValues first sets the name, the secondary
 * text line and button states, then loads the avatar. Contacts who are app users get a chat
 * button, and everyone else gets an invite button. The invite button's look and visibility also
 * depend on the contact's layer id, invite date and in-progress invite flag. Both click listeners
 * read the bound item when tapped, and do nothing but show a toast until contacts have been
 * synced.
 */
package com.alrerel.android.ui;

import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.ProfileImageManager;
import com.alrerel.android.utils.Utils;
import com.google.common.base.Optional;
import com.squareup.picasso.Picasso;

import timber.log.Timber;

import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

@LayoutId(R.layout.empty_conversation_list_items)
public class EmptyConversationItemHolder extends ContactItemViewHolder {

  @ViewId(R.id.avatar) ImageView mAvatar;
  @ViewId(R.id.contact_name) TextView mContactName;
  @ViewId(R.id.say_hello) Button mChatButton;
  @ViewId(R.id.invite_coworker) Button mInviteCoworker;
  @ViewId(R.id.invite_progress) ProgressBar mInviteProgressBar;
  @ViewId(R.id.contact_joined_status)
  TextView mContactJoinedDate;

  Picasso picasso = Picasso.with(getContext());

  ProfileImageManager mManager = new ProfileImageManager();

  public EmptyConversationItemHolder(View view) {
    super(view);
  }

  /**
   * Details go before the avatar. Both helpers skip a null contact and leave the row's views as
   * they were.
   */
  @Override public void onSetValues(AlrerelContact alrerelContact, PositionInfo positionInfo) {
    setContactDetails(alrerelContact);
    setAvatarIfAvailable(alrerelContact);
  }

  private void setContactDetails(AlrerelContact alrerelContact) {

    if (alrerelContact != null) {
      if (!TextUtils.isEmpty(alrerelContact.getDisplayName())) {
        mContactName.setText(alrerelContact.getDisplayName());
      }

      if (alrerelContact.isAlrerelUser()) {
        setValuesForAlrerelUser(alrerelContact);

        String status = Optional.fromNullable(alrerelContact.getStatus()).or("0");

      } else {
        setValuesForNonAlrerelUser(alrerelContact);
      }

      // A contact with a layer id never shows the invite button, even if
      // setValuesForNonAlrerelUser just made it visible. Otherwise the later isContactInviting
      // check makes the final visibility choice.
      if (!TextUtils.isEmpty(alrerelContact.getLayerId())) {
        mInviteCoworker.setVisibility(View.GONE);
      } else {
        if (mInviteProgressBar.getVisibility() == View.VISIBLE) {
          mInviteCoworker.setVisibility(View.GONE);
        } else {
          mInviteCoworker.setVisibility(View.VISIBLE);
        }

        // A non-empty invitedOn switches the button to the orange "invited" style. The same field
        // later makes a tap resend rather than send a first invite.
        if (!TextUtils.isEmpty(alrerelContact.getInvitedOn())) {
          mInviteCoworker.setBackgroundResource(R.drawable.invited_button);
          mInviteCoworker.setText(getContext().getResources().getString(R.string.invited));
          mInviteCoworker.setTextColor(getContext().getResources().getColor(R.color.invited_orange));
        } else {
          mInviteCoworker.setBackgroundResource(R.drawable.say_hello_button);
          mInviteCoworker.setText(getContext().getResources().getString(R.string.invite));
          mInviteCoworker.setTextColor(
              getContext().getResources().getColor(R.color.alrerel_theme_color));
        }

        // This runs last, so it overrides the visibility set above. For example, with no layer id
        // and isContactInviting true, the spinner shows and the button is hidden whatever the
        // earlier progress-bar check chose.
        if (alrerelContact.isContactInviting()) {
          mInviteProgressBar.setVisibility(View.VISIBLE);
          mInviteCoworker.setVisibility(View.GONE);
        } else {
          mInviteProgressBar.setVisibility(View.GONE);
          mInviteCoworker.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * The second text line shows the joined string resource, a space, and the relative time from
   * Utils.timeStampRelative. It is cleared when there is no join date, so a recycled row never
   * keeps the previous contact's text.
   */
  private void setValuesForAlrerelUser(AlrerelContact alrerelContact) {
    if (!TextUtils.isEmpty(alrerelContact.getJoinedDate())) {
      final String joinedTime = Utils.timeStampRelative(alrerelContact.getJoinedDate());
      mContactJoinedDate.setText(
          getContext().getResources().getString(R.string.joined_alrerel) + " " + joinedTime);
    } else {
      mContactJoinedDate.setText("");
    }
    mChatButton.setVisibility(View.VISIBLE);
    mInviteCoworker.setVisibility(View.GONE);
  }

  /**
   * Email wins over phone number. When both are empty the text is cleared so the row doesn't keep
   * stale text.
   */
  private void setValuesForNonAlrerelUser(AlrerelContact alrerelContact) {
    if (!TextUtils.isEmpty(alrerelContact.getFirstEmail())) {
      mContactJoinedDate.setText(alrerelContact.getFirstEmail());
    } else if (!TextUtils.isEmpty(alrerelContact.getFirstPhoneNumber())) {
      mContactJoinedDate.setText(alrerelContact.getFirstPhoneNumber());
    } else {
      mContactJoinedDate.setText("");
    }
    mInviteCoworker.setVisibility(View.VISIBLE);
    mChatButton.setVisibility(View.GONE);
  }

  @Override public void onSetListeners() {
    super.onSetListeners();
    // getItem() is read at click time, so the tap acts on whichever contact is bound now, not on
    // the one bound when the listener was set.
    mChatButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        AlrerelContact alrerelContact = getItem();
        Timber.d("is syncing done?----->" + PrefHelper.isContactsSynced());
        if (alrerelContact != null && PrefHelper.isContactsSynced()) {
          ConversationDialogFragment conversationDialogFragment =
              ConversationDialogFragment.newInstance(alrerelContact);
          // The context is cast to AppCompatActivity, so this holder must be created inside one.
          conversationDialogFragment.show(((AppCompatActivity) getContext()).getFragmentManager(),
              "dialog_fragment");
        } else {
          Toast.makeText(AlrerelApp.getContext(), R.string.contact_not_synced_msg, Toast.LENGTH_SHORT)
              .show();
        }
      }
    });

    mInviteCoworker.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        AlrerelContact alrerelContact = getItem();
        Timber.d("is syncing done?----->" + PrefHelper.isContactsSynced());
        if (alrerelContact != null && PrefHelper.isContactsSynced()) {
          // An empty invitedOn means no invite has gone out yet. Otherwise the invite is resent.
          if (TextUtils.isEmpty(alrerelContact.getInvitedOn())) {
            initialInvite(alrerelContact, 22);
          } else {
            resendInvite(alrerelContact, 22);
          }
        } else {
          Toast.makeText(AlrerelApp.getContext(), R.string.contact_not_synced_msg, Toast.LENGTH_SHORT)
              .show();
        }
      }
    });
  }

  /**
   * ProfileImageManager fills the ImageView and is given ui_icon_user_photo as the default image.
   */
  private void setAvatarIfAvailable(AlrerelContact alrerelContact) {
    if (alrerelContact != null) {
      mManager.getAvatarStoreUri(mAvatar, R.drawable.ui_icon_user_photo, alrerelContact);
    }
  }
}
