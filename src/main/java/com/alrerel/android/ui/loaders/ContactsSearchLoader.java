/*
 * Searches every contact held by the contacts manager on a background thread for names beginning
 * with the current query, and wraps each match in a SearchResult. query stores the text, resets
 * the loader and forces a new load.
 */
package com.alrerel.android.ui.loaders;

import android.content.Context;

import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.model.SearchResult;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.utils.Lists;
import com.alrerel.android.utils.PrefHelper;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import timber.log.Timber;

public class ContactsSearchLoader extends SearchLoader {

    private List<AlrerelContact> allContacts;
    private boolean isCompanyViewSelected = PrefHelper.isCompanyViewSelected();

    public ContactsSearchLoader(Context context) {
        super(context, 3);
    }

    public void setAllContacts(List<AlrerelContact> allContacts) {
        this.allContacts = allContacts;
    }

    @Override
    public List<SearchResult> loadInBackground() {
        Timber.d("CSL %s", "Searching : " + query);

        // Matching ignores case in a Unicode-aware way and tests a prefix. The query is quoted, so
        // "a.b" matches only a literal "a.b", while "an" matches "Anna" or "ANDREW" in the
        // display, first or last name. First and last names are tested only when the display name
        // is non-null.
        List<AlrerelContact> filteredContacts = FluentIterable.from(ContactsManager.getInstance().getAllContacts())
                .filter(new Predicate<AlrerelContact>() {
                    @Override
                    public boolean apply(@Nullable AlrerelContact contact) {
                        if(contact != null) {
                            String displayName = contact.getDisplayName();
                            String firstName = contact.getFirstName();
                            String lastName = contact.getLastName();
                            return (displayName != null && displayName.matches("(?iu)(" + Pattern.quote(query) + ").*")) || (displayName != null && firstName != null && firstName.matches("(?iu)(" + Pattern.quote(query) + ").*")) || (displayName != null && lastName != null && lastName.matches("(?iu)(" + Pattern.quote(query) + ").*"));
                        }

                        return false;
                    }
                })
                .toList();

        List<SearchResult> searchResults = Lists.newArrayList();
        for(AlrerelContact contact : filteredContacts) {
            SearchResult result = new SearchResult();
            result.setContact(contact);
            searchResults.add(result);
        }
        return searchResults;

    }

    @Override
    public void query(String query) {
        // The field is set before reset and forceLoad so that the forced load searches with the
        // new text.
        this.query = query;
        reset();
        forceLoad();
    }
}
