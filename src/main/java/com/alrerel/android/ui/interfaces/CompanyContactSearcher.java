/*
 * Single callback that is handed a ContactSearchRequest to act on.
 */
package com.alrerel.android.ui.interfaces;

import com.alrerel.android.request.model.ContactSearchRequest;

public interface CompanyContactSearcher {
    void searchCompanyContact(final ContactSearchRequest contactSearchRequest);
}
