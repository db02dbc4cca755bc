/*
 * Hosts a contact selection fragment in group creation mode and, on continue, turns the selected
 * contacts into a group chat. If an existing conversation has exactly these members, its chat
 * opens with its id and name. Otherwise an empty group chat opens with a new id and a title built
 * from the members' first names followed by the user's own name.
 */
package com.alrerel.android.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.alrerel.android.R;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;

import java.util.ArrayList;

/**
 * Picks the members of a new group and opens its chat; the group is created with its first message.
 * A group with exactly these members opens instead.
 */
public class GroupsCreateActivity extends AbstractBaseActivity {

    private SelectChatUsersFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableHomeUp();
        setTitle(R.string.add_group);
        // Looked up by tag first, so a recreated activity reuses the fragment the system restored
        // instead of adding a second one.
        mFragment = (SelectChatUsersFragment) getFragmentManager().findFragmentByTag("fragment");
        if (mFragment == null) {
            mFragment = new SelectChatUsersFragment();
            Bundle args = new Bundle();
            args.putBoolean("from_group_creation", true);
            mFragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment, "fragment").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.continue_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.continue_button) {
            return super.onOptionsItemSelected(item);
        }
        ArrayList<AlrerelContact> members = new ArrayList<>(mFragment.getReceipts());
        // With no one selected the screen stays open and only shows a toast.
        if (members.isEmpty()) {
            Ui.toast(this, R.string.no_members_added);
            return true;
        }
        Conversation conversation = ConversationManager.getInstance().getConversationByMembers(members);
        if (conversation == null) {
            // For two picked contacts the title is first name, comma, first name, comma, then the
            // user's own name, so the user always comes last.
            StringBuilder title = new StringBuilder();
            for (AlrerelContact contact : members) {
                title.append(contact.getFirstName()).append(", ");
            }
            title.append(ContactsManager.getInstance().getSelf(false).getDisplayableName());
            // There is no conversation id yet, so that argument is null and a new GUID serves as
            // the chat's uuid.
            ChatActivity.open(this, ChatActivity.MODE_EMPTY_GROUP_CHAT, Utils.generateGUID(), title.toString(), null,
                    members, false);
        } else {
            ChatActivity.open(this, ChatActivity.MODE_GROUP_CHAT, conversation.getUuid(), conversation.getConvName(),
                    String.valueOf(conversation.getId()), members, conversation.isConvNameGenerated());
        }
        // Finished in both cases, so going back from the chat does not return to member picking.
        finish();
        return true;
    }
}
