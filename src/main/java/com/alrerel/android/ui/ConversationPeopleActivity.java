/*
 * Lists a group's members in a plain list view. It starts from the contacts passed in the intent,
 * then replaces them with what the loader returns for the conversation id. The user is admin when
 * they are the conversation's creator; only then does a long press on another member offer
 * removal, and a success event restarts the loader. While started, the screen listens on the event
 * bus for removal results and for a broadcast that the user was removed, which ends it with result
 * 5492. The add action opens member picking with the current members excluded.
 */
package com.alrerel.android.ui;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.controllers.ConversationController;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.events.RemoveMembersErrorEvent;
import com.alrerel.android.events.RemoveMembersSuccessEvent;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.ui.loaders.ConversationPeopleLoader;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Members of a group (extras conversation_id, convUuid, contacts). Anyone may add members; the
 * admin removes one with a long press. Result 5492 tells the chat that you were removed.
 */
public class ConversationPeopleActivity extends AbstractBaseActivity
        implements LoaderManager.LoaderCallbacks<List<Member>> {

    /**
     * Identifies this screen's loader for both init and restart.
     */
    private static final int LOADER_ID = 5741;
    private static final int MENU_ADD = 1;
    private String mConvUuid;
    private AlrerelContact mSelf;
    private boolean mIsAdmin;
    // A null entry stands for the loader's no-admin marker.
    private final List<AlrerelContact> mPeople = new ArrayList<>();
    private ArrayAdapter<AlrerelContact> mAdapter;

    /**
     * Registered only between onStart and onStop, so a removal broadcast sent while the screen is
     * stopped is not received here.
     */
    private final BroadcastReceiver mSelfRemoveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConversationPeopleActivity.this.setResult(5492);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableHomeUp();
        mConvUuid = getIntent().getStringExtra("convUuid");
        mSelf = ContactsManager.getInstance().getSelf(false);
        Conversation conversation = ConversationManager.getInstance().getConversation(mConvUuid);
        AlrerelContact creator = conversation == null ? null : conversation.getCreator();
        // Admin only when both the creator and the self contact are known and their ids match; a
        // missing conversation or self leaves the user without admin rights.
        mIsAdmin = creator != null && mSelf != null && creator.getId() == mSelf.getId();
        ArrayList<Parcelable> contacts = getIntent().getParcelableArrayListExtra("contacts");
        // The passed contacts show until the first finished load replaces them.
        if (contacts != null) {
            List<AlrerelContact> people = Utils.unparcelArrayList(contacts);
            mPeople.addAll(people);
        }
        mAdapter = new ArrayAdapter<AlrerelContact>(this, android.R.layout.simple_list_item_1, mPeople) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1 inflates a single TextView, which the super call returns and
                // the cast relies on.
                TextView view = (TextView) super.getView(position, convertView, parent);
                AlrerelContact contact = getItem(position);
                // The null marker gets the no-admin text, and the creator's row wraps the name in
                // the admin string.
                if (contact == null) {
                    view.setText(R.string.ui_group_no_admin);
                } else if (creator != null && contact.getId() == creator.getId()) {
                    view.setText(getString(R.string.ui_group_admin, contact.getDisplayName()));
                } else {
                    view.setText(contact.getDisplayName());
                }
                return view;
            }
        };
        ListView list = new ListView(this);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into mPeople because the list has no header rows; the
                // marker row opens nothing.
                AlrerelContact contact = mPeople.get(position);
                if (contact != null) {
                    startActivity(new Intent(ConversationPeopleActivity.this, ContactDetailsActivity.class)
                            .putExtra("contact_id", contact.getId()));
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final AlrerelContact contact = mPeople.get(position);
                // Returning false leaves the press unhandled for non-admins, the marker row and
                // your own row. mIsAdmin true implies mSelf was non-null, so the id check only
                // runs then.
                if (!mIsAdmin || contact == null || contact.getId() == mSelf.getId()) {
                    return false;
                }
                Ui.confirm(ConversationPeopleActivity.this, getString(R.string.ui_remove_member, contact.getDisplayName()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The outcome arrives later as a success or error event on the
                                    // bus, handled below.
                                    ConversationController.instance().removeMemberFromConversation(mConvUuid, contact);
                                }
                            }
                        });
                return true;
            }
        });
        setContentView(list);
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events and the removal broadcast reach this screen only while it is started.
        EventBus.getDefault().register(this);
        Ui.listenBroadcast(this, mSelfRemoveReceiver, new IntentFilter("com.alrerel.action.SELF_REMOVE_CONVERSATION"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        Ui.unlistenBroadcast(this, mSelfRemoveReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.ui_add_members).setIcon(R.drawable.adduser)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_ADD) {
            return super.onOptionsItemSelected(item);
        }
        ArrayList<String> members = new ArrayList<>();
        // Null marker entries are skipped, so only real members' layer ids are excluded from
        // picking.
        for (AlrerelContact contact : mPeople) {
            if (contact != null) {
                members.add(contact.getLayerId());
            }
        }
        startActivity(new Intent(this, AddMemberActivity.class).putExtra("conversation_type", "group")
                .putExtra("convUuid", mConvUuid).putStringArrayListExtra("excluded_members", members));
        return true;
    }

    public void onEventMainThread(RemoveMembersSuccessEvent event) {
        // Restart rather than init, so a fresh load runs even though the loader already exists.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    public void onEventMainThread(RemoveMembersErrorEvent event) {
        Ui.toast(this, R.string.ui_remove_member_failed);
    }

    @Override
    public Loader<List<Member>> onCreateLoader(int id, Bundle args) {
        return new ConversationPeopleLoader(this, getIntent().getStringExtra("conversation_id"));
    }

    @Override
    public void onLoadFinished(Loader<List<Member>> loader, List<Member> members) {
        mPeople.clear();
        for (Member member : members) {
            // A member whose id is Long.MIN_VALUE is the loader's no-admin marker and becomes a
            // null entry.
            mPeople.add(member.getId() == Long.MIN_VALUE ? null : member.getContact());
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Nothing to release; mPeople is left as is when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader<List<Member>> loader) {
    }
}
