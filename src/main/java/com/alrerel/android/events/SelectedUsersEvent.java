/*
 * Holds the caller's ArrayList of contacts by reference without copying it, so later changes the
 * caller makes to that list show through getSelectedUsers.
 */
package com.alrerel.android.events;

import com.alrerel.android.persist.db.contacts.AlrerelContact;

import java.util.ArrayList;

public class SelectedUsersEvent {
    private ArrayList<AlrerelContact> selectedUsers;

    public SelectedUsersEvent(ArrayList<AlrerelContact> selectedUsers) {
        this.selectedUsers = selectedUsers;
    }

    public ArrayList<AlrerelContact> getSelectedUsers() {
        return selectedUsers;
    }
}
