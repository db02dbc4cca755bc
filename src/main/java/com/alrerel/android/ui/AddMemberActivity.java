/*
 * Lets the user add people to an existing conversation: it resolves the conversation from the
 * intent, shows AddMemberFragment to pick contacts, and sends the picked contacts to the server.
 * For group conversations the caller supplies the members to exclude. For other types a loader
 * reads the current members, turns their layer IDs into the exclusion list and then shows the
 * fragment through mHandler. Picked users arrive as a SelectedUsersEvent on the EventBus, which is
 * registered only between onStart and onStop. On success the local member list is updated, a
 * broadcast is sent, and the result carries convId before the activity finishes.
 */
package com.alrerel.android.ui;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.components.ServiceBinder;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.events.SelectedUsersEvent;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.request.model.AddMemberRequest;
import com.alrerel.android.request.model.ContactSearchRequest;
import com.alrerel.android.response.model.AddMemberResponse;
import com.alrerel.android.ui.interfaces.CompanyContactSearcher;
import com.alrerel.android.ui.loaders.ConversationPeopleLoader;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import timber.log.Timber;

public class AddMemberActivity extends AbstractBaseActivity implements
        LoaderManager.LoaderCallbacks<List<Member>>, CompanyContactSearcher {

    /**
     * Contacts picked for addition. onEventMainThread replaces this with the event's list and then
     * refills it with the resolved contacts.
     */
    List<AlrerelContact> mAddedMembers = Lists.newArrayList();
    String mConversationUuid;
    Conversation mConversation;
    ConversationManager mConversationManager;
    String mConvId;
    final int LOADER_ID = 2987;
    List<Member> mMemberList = Lists.newArrayList();
    /**
     * Layer IDs of people already in the conversation, which the fragment reads through
     * getExcludedMembers. It is null until set from the intent or by onLoadFinished.
     */
    ArrayList<String> mExcludedMembers;
    private ServiceBinder mServiceBinder;
    /**
     * Shows the picker when onLoadFinished posts message 2; other message codes are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                showFragment(new AddMemberFragment());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // The binder is bound in onStart and released in onStop, and it carries company contact
        // searches to the service.
        mServiceBinder = new ServiceBinder(this, "**");
        enableHomeUp();
        String convType = getIntent().getStringExtra("conversation_type");
        mConversationUuid = getIntent().getStringExtra("convUuid");
        mConversationManager = ConversationManager.getInstance();
        // The conversation is looked up by UUID first, then by the numeric convId extra.
        // Long.parseLong throws NumberFormatException if that extra is not a number.
        mConversation = mConversationManager.getConversation(mConversationUuid);
        if (mConversation == null) {
            String convId = getIntent().getStringExtra("convId");
            if (convId != null) {
                mConversation = mConversationManager.getConversationById(Long.parseLong(convId));
            }
            if (mConversation == null) {
                Timber.d("Conversation is null");
                finish();
            }
        }
        // Group conversations come with their exclusion list in the intent, so the picker is shown
        // at once; other types first load the current members.
        if ("group".equals(convType)) {
            try {
                mExcludedMembers = getIntent().getStringArrayListExtra("excluded_members");
                showFragment(new AddMemberFragment());
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        } else {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public void searchCompanyContact(ContactSearchRequest contactSearchRequest) {
        if (mServiceBinder != null) {
            // Message code 102, with the request as payload, is handed to the bound service.
            // Nothing is sent if the binder has not been created.
            mServiceBinder.sendMessage(mServiceBinder.obtainMessage(
                    102, contactSearchRequest));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mServiceBinder.startAndBind();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        if (mServiceBinder != null) {
            mServiceBinder.release();
        }
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Every fragment gets add_conversation=true and the conversation type, and replaces whatever
     * is in main_content under the tag "fragment". It reads mConversation, so it needs a resolved
     * conversation.
     */
    private void showFragment(Fragment fragment) {
        Bundle args = new Bundle();
        args.putBoolean("add_conversation", true);
        args.putString("conversation_type", mConversation.getType());
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(
                R.id.main_content, fragment, "fragment").commit();
    }

    public ArrayList<String> getExcludedMembers() {
        return mExcludedMembers;
    }

    /**
     * Runs on the main thread when the picker posts its selection. Each picked contact is swapped
     * for its alternate through ContactsManager. A contact without a UUID reuses the stored
     * contact with the same layer ID, or else gets a fresh GUID and is inserted, with insert
     * errors only printed. The resolved list is then posted to the API under the conversation's
     * UUID, falling back to the intent's UUID.
     */
    public void onEventMainThread(SelectedUsersEvent event) {
        mAddedMembers = event.getSelectedUsers();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.adding_members));
        }
        // Copy first: mAddedMembers is the same list object as the event's, so clearing it below
        // would otherwise empty the list being iterated.
        ArrayList<AlrerelContact> addedMembers = new ArrayList<>(mAddedMembers);
        mAddedMembers.clear();
        for (AlrerelContact contact : addedMembers) {
            contact = ContactsManager.getInstance().findAlternateContact(contact, false);
            if (contact.getUuid() == null) {
                AlrerelContact existingContact = ContactsManager.getInstance().getContactByLayerId(contact.getLayerId());
                if (existingContact == null) {
                    contact.setUuid(Utils.generateGUID());
                    try {
                        DBHelper.getDao(AlrerelContact.class).create(contact);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    contact = existingContact;
                }
            }
            mAddedMembers.add(contact);
        }
        AlrerelApp.getApi().addMemberToConversation(mConversation != null ? mConversation.getUuid() : mConversationUuid,
                AddMemberRequest.addMember(mAddedMembers), new Callback<AddMemberResponse>() {

                    @Override
                    public void success(AddMemberResponse addMemberResponse, Response response) {
                        // Local members are updated only when the conversation was resolved, and
                        // mConvId is set from its row id for the result intent.
                        if (mConversation != null) {
                            mConversationManager.addOrUpdateMembersFromConversation(mConversation, mAddedMembers);
                            mConvId = String.valueOf(mConversation.getId());
                        }
                        // The callback can arrive after the user has left, so the broadcast,
                        // toast, result and finish are skipped if the activity is already
                        // finishing.
                        if (!isFinishing()) {
                            Intent intent = new Intent();
                            intent.putExtra("convId", mConvId);
                            Ui.sendBroadcast(AddMemberActivity.this, IntentFactory.addRemoveConversationMembers());
                            Ui.toast(AddMemberActivity.this, R.string.members_added);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (!isFinishing()) {
                            // A 422 response carries a JSON body whose message field is shown; for
                            // example, a body {"message":"X"} toasts X. If the body is not a byte
                            // array or not such JSON, the default text stays. Any other failure
                            // shows the generic not-added toast.
                            if (error.getResponse() != null && error.getResponse().getStatus() == 422) {
                                String errorMessage = "Unknown error while adding member to group.";
                                if (error != null && error.getResponse() != null) {
                                    try {
                                        String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                                        errorMessage = new JSONObject(json).getString("message");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                Ui.toast(AddMemberActivity.this, errorMessage);
                            } else {
                                Ui.toast(AddMemberActivity.this, R.string.members_not_added);
                            }
                            // The activity closes after any failure, so the user has to reopen it
                            // to retry.
                            finish();
                        }
                    }
                });
    }

    @Override
    public Loader<List<Member>> onCreateLoader(int id, Bundle bundle) {
        String convId = getIntent().getStringExtra("convId");
        return !TextUtils.isEmpty(convId) ? new ConversationPeopleLoader(this, convId) : null;
    }

    @Override
    public void onLoadFinished(Loader<List<Member>> listLoader, List<Member> members) {
        if (!mMemberList.isEmpty()) {
            mMemberList.clear();
        }
        mMemberList = members;
        if (mMemberList != null && !mMemberList.isEmpty()) {
            if (mExcludedMembers == null) {
                mExcludedMembers = Lists.newArrayList();
            } else if (!mExcludedMembers.isEmpty()) {
                mExcludedMembers.clear();
            }
            for (Member member : members) {
                if (member != null && member.getContact().getLayerId() != null) {
                    mExcludedMembers.add(member.getContact().getLayerId());
                }
            }
            mHandler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Member>> listLoader) {
    }
}
