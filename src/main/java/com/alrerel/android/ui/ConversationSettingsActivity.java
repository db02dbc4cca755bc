/*
 * Lets the user view and edit one conversation's settings: its name, its mute and pin checkboxes,
 * and whether the leave link shows. On creation it reads the title and uuid from the launching
 * intent and looks up the conversation. It then fills the fields and walks the member list to
 * decide whether the name can be edited and whether the leave link is visible. While the screen is
 * started, two broadcast receivers keep the name field current and close the screen on self
 * removal, and a service binder is bound beside them. Typed names are gathered through the
 * TextWatcher and handed back as an activity result only on back or up navigation.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.ConnectionManager;
import com.alrerel.android.R;
import com.alrerel.android.components.ServiceBinder;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.controllers.ConversationController;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.utils.Constants;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.mobsandgeeks.saripaar.annotation.Required;

import java.util.List;

import timber.log.Timber;

public class ConversationSettingsActivity extends
		AbstractBaseActivity implements TextWatcher {
	/**
	 * Title from the "title" extra; updateConvTitle compares the edited name against it to decide
	 * whether anything changed.
	 */
	private String mConvName;
	private ConversationManager mConversationManager;
	private Conversation mConversation;
	private String mConvUuid;
	private ConnectionManager mConnectionManager;
	private ConversationController mConController;
    @Required(messageResId = R.string.conv_title_required, order = 1, trim = true)
    @BindView(R.id.conversation_name) EditText mConversationName;
    @BindView(R.id.leave_conversation) TextView mLeaveConversation;
    CheckBox mConversationCheckbox;
    CheckBox mNotificationCheckbox;

	private ServiceBinder mServiceBinder;
	/**
	 * Trimmed field text, refreshed on every edit; it stays null until the field changes after the
	 * listener is attached, and updateConvTitle treats null as no change.
	 */
	private String mChangedConvName = null;
	/**
	 * Both receivers are created once and registered in onStart, then unregistered in onStop, for
	 * each visible period.
	 */
	private UpdateConversationReceiver mUpdateConversationReceiver = new UpdateConversationReceiver();
	private SelfRemoveReceiver mSelfRemoveReceiver = new SelfRemoveReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_settings);

		mConnectionManager = new ConnectionManager(this);
		// initialSetUp must run first because the binder is built with mConvUuid, which
		// initialSetUp reads from the intent.
		initialSetUp();
		initServiceBinder();
	}

	protected void initServiceBinder() {
		mServiceBinder = new ServiceBinder(this, mConvUuid);
	}

	private void initialSetUp() {
		enableHomeUp();
		mConvName = getIntent().getStringExtra("title");
		mConvUuid = getIntent().getStringExtra("convUuid");

        mConversationManager = ConversationManager.getInstance();
		mConController = ConversationController.instance();
		// May be null for an unknown uuid; the fields then keep their defaults, and
		// mConversation.getId() below throws into the catch block.
		mConversation = mConversationManager.getConversation(mConvUuid);
		if(mConversation != null) {
			if (!mConversation.isMuted()) {
				mNotificationCheckbox.setChecked(true);
			}
			if (mConversation.isPinned()) {
				mConversationCheckbox.setChecked(true);
			}
			// Only a name that was not generated is shown, so a generated title leaves the field
			// empty.
			if(!TextUtils.isEmpty(mConvName) && !mConversation.isConvNameGenerated()) {
				mConversationName.setText(mConvName);
			}
		}

		// The listener is attached after the prefill, so setting the original title does not count
		// as a user change.
		mConversationName.addTextChangedListener(this);
        try {
		        AlrerelContact self = ContactsManager.getInstance().getSelf(false);
				String convId =String.valueOf(mConversation.getId());
			if(!TextUtils.isEmpty(convId)) {
					List<Member> members = mConversationManager.getMembersOfConversation(convId);
					for(Member member: members) {
						if(member != null) {
                            AlrerelContact contact = member.getContact();
							Timber.d("Contact info if the member : " + contact);
                            Conversation conversation = ConversationManager.getInstance().getConversationById(member.getConversation().getId());
							Timber.d("Conversation info of the member : " + conversation);
                            AlrerelContact convCreator = null;
							if (conversation != null) {
								convCreator = conversation.getCreator();
							}
							Timber.d("Conversation creator : " + convCreator);
							if(!TextUtils.isEmpty(contact.getLayerId())) {
								// A member who is self, in a conversation with no creator, enables
								// renaming and hides the leave link.
								if(convCreator == null && contact.getLayerId().equals(self.getLayerId())) {
									Timber.d("Self is the creator");
									mConversationName.setEnabled(true);
									mLeaveConversation.setVisibility(View.GONE);
								} else {
									Timber.d("Creator is another user");
									// A member whose id equals the creator's disables renaming and
									// shows the leave link; the loop visits every member, so the
									// last matching member decides the final state.
									if(convCreator != null && contact.getId() == convCreator.getId()) {
										Timber.d("Creator is contact : " + contact);
										mConversationName.setEnabled(false);
										mLeaveConversation.setVisibility(View.VISIBLE);
									}
								}
							}
						}
					}
				}
		} catch(NullPointerException npe) {
				npe.printStackTrace();
			}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Register a receiver for changing title when
		// changed from other activities
		Ui.listenBroadcast(this, mUpdateConversationReceiver,
				new IntentFilter("com.alrerel.action.CONVERSATION_UPDATED"));

		// Register a receiver for changing activity state on
		// self removal from the conversation
		Ui.listenBroadcast(this, mSelfRemoveReceiver,
				new IntentFilter("com.alrerel.action.SELF_REMOVE_CONVERSATION"));
		// Started after the receivers are registered; onStop releases it to pair with this call.
		mServiceBinder.startAndBind();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Ui.unlistenBroadcast(this, mUpdateConversationReceiver);
		Ui.unlistenBroadcast(this, mSelfRemoveReceiver);
		mServiceBinder.release();
	}

	/**
	 * Returns a result only for a non-empty trimmed name that differs from mConvName. For example,
	 * with "Team" typed over "Team" it only finishes. Online with a uuid, the name is abbreviated
	 * to MAX_TITLE_LENGTH and returned as "conv_title" with RESULT_OK. Online without a uuid, it
	 * shows a toast and sets no result. Offline, it sets RESULT_OK with no data.
	 */
	private void updateConvTitle() {
		if (mChangedConvName != null && mChangedConvName.length() > 0
				&& !mChangedConvName.equals(mConvName)) {
			if (mConnectionManager.isOnline()) {
				if (!TextUtils.isEmpty(mConvUuid)) {
					mChangedConvName = Utils.abbreviate(mChangedConvName,
							Constants.MAX_TITLE_LENGTH);

					AlrerelApp.getJobManager();

					Intent intent = new Intent();
					intent.putExtra("conv_title",
							mChangedConvName);
					setResult(Activity.RESULT_OK, intent);
				} else {
					Toast.makeText(this,
							getString(R.string.title_update_error),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				setResult(Activity.RESULT_OK);
			}
		}
		// Finishes in every branch, even when nothing changed.
		finish();
	}

    /**
     * Ignores broadcasts for other uuids. setText fires afterTextChanged, so a title received here
     * becomes mChangedConvName and is returned on back if it differs from the original.
     */
    public class UpdateConversationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {

                String uuid = intent.getStringExtra("conv_uuid");
                String title = intent.getStringExtra("title");
                if (uuid != null && title != null) {
                    if (mConvUuid != null && uuid.equals(mConvUuid)) {
                        mConversationName.setText(title);
                    }
                }
            }
        }
    }

    public class SelfRemoveReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Sets result code 5492 instead of RESULT_OK before closing.
            ConversationSettingsActivity.this.setResult(5492);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation takes the same title check as back, then still passes the item to
                // the superclass.
                updateConvTitle();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.leave_conversation)
    public void leaveConversation(TextView tv) {
        LeaveConversationDialogFragment lcdf = new LeaveConversationDialogFragment();
        Bundle b = new Bundle();
        // The dialog gets the conversation's own uuid, so mConversation must be non-null when the
        // link is tapped.
        b.putString("convUuid", mConversation.getUuid());
        lcdf.setArguments(b);
        lcdf.show(getFragmentManager(), "leave_dialog");
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable e) {
        // Reads the field directly and trims it, then clears any error left by the @Required
        // validation.
        mChangedConvName = mConversationName.getText().toString().trim();
        mConversationName.setError(null, null);
    }

    @Override
    public void onBackPressed() {
        // updateConvTitle sets the result and calls finish before the default back handling runs.
        updateConvTitle();
        super.onBackPressed();
    }
}
