/*
 * Lets the user pick one recipient for a new secret chat from a sectioned contact list with a chip
 * search box above it. A loader fills the list with local contacts. Typing runs a filter that
 * searches those contacts on a worker thread. When the hosting activity can search company
 * contacts, the filter also sends a server query whose answer comes back through a listener. Both
 * paths feed updateSearchResults, which puts server rows ahead of local rows and recomputes where
 * the section headers go. Tapping a row toggles the chosen contact, and the first message posts an
 * event with the selection and the stored expiry time.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.events.StartNewSecretChatEvent;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.pubnub.AlrerelMessengerService;
import com.alrerel.android.request.model.ContactSearchRequest;
import com.alrerel.android.response.model.Contact;
import com.alrerel.android.response.model.ContactSearchResponse;
import com.alrerel.android.ui.adapters.SimpleSectionAdapter;
import com.alrerel.android.ui.interfaces.CompanyContactSearcher;
import com.alrerel.android.ui.loaders.ContactsLoader;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.ChatComposePanelView;
import com.alrerel.android.widget.ContactChipsTextView;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SecretChatRecipientFragment extends SelectChatUsersFragment {
	private String companyName;
	/**
	 * True while a company server search is pending; while it is set, a local-only update shows a
	 * null placeholder row in the company section.
	 */
	private boolean companySearchOn;
	/**
	 * The latest request sent; responses whose query differs from it are dropped as stale.
	 */
	private ContactSearchRequest contactSearchRequest;
	ContentAdapter<AlrerelContact> mAdapter;
	private SearchSecretAdapter<AlrerelContact> searchAdapter;
	private List<AlrerelContact> serverSearchResults = new ArrayList<AlrerelContact>();
	/**
	 * Filled by publishResults and emptied only at the start of the next filtering pass, so it
	 * holds the local matches for the current query.
	 */
	private List<AlrerelContact> localSearchResults = new ArrayList<AlrerelContact>();	
	/**
	 * Rebuilt on every update as all server rows followed by all local rows; the content adapter
	 * shows exactly this list.
	 */
	private List<AlrerelContact> cumulativeSearchResults = new ArrayList<AlrerelContact>();

	/**
	 * Always empty; passing it on failure leaves the company section with only the null failure
	 * row.
	 */
	ArrayList<AlrerelContact> serverSearchFailedResponse = new ArrayList<AlrerelContact>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		companyName = PrefHelper.getCompanyName();
		// Must be set before onActivityCreated, which applies it to the list; single choice allows
		// only one recipient.
		mListChoiceMode = ListView.CHOICE_MODE_SINGLE;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The section adapter wraps this content adapter, so list positions include header rows
		// and must be mapped back before indexing it.
		mAdapter = new ContentAdapter<AlrerelContact>(getActivity(), ContactItemHolder.class, mContacts);
		searchAdapter = new SearchSecretAdapter<AlrerelContact>(getActivity(), mAdapter, R.layout.secret_contacts_section_header, R.id.title);

		getListView().setAdapter(searchAdapter);
		getListView().setChoiceMode(mListChoiceMode);

		try {
			setListShown(true);
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
		initializeAutocomplete();
		mComposePanelView = new ChatComposePanelView();
		mComposePanelView.init(getActivity(), getView(),
				getActivity() instanceof SecretChatActivity, false);
		mComposePanelView.setChatPanelListener(new PanelListener());
		mComposePanelView.hideEmojiButton();

		// The loader's results arrive in onLoadFinished, which releases the latch that filtering
		// waits on.
		getLoaderManager().initLoader(100, null, this);
	}

	private void initializeAutocomplete() {
		mSearchBox.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		// The same section adapter backs both the list and the box, so its filter drives the
		// search.
		mSearchBox.setAdapter(searchAdapter);
		// A threshold of 1 starts filtering after the first typed character.
		mSearchBox.setThreshold(1);
		mSearchBox.allowDuplicates(false);
		mSearchBox.setTokenListener(SecretChatRecipientFragment.this);

		mSearchBox.postDelayed(new Runnable() {
			@Override
			public void run() {
				mSearchBox.requestFocus();
			}
		}, 400);
	}

	@Override
	public Loader<List<AlrerelContact>> onCreateLoader(int loaderId, final Bundle bundle) {
		return new ContactsLoader(getActivity(), ContactsLoader.Criteria.ALREREL_ONLY);
	}

	@Override
	public void onLoadFinished(Loader<List<AlrerelContact>> loader, List<AlrerelContact> contacts) {
		mProgressLayout.setVisibility(View.GONE);
		getListView().setVisibility(View.VISIBLE);
		// An empty load shows the no-results text with the last query, which may still be unset on
		// the first load.
		if (contacts.size() == 0) {
			setEmptyTextForSearchResult(AlrerelApp.getContext().getString(R.string.no_contacts_found_with, mLastSearchQuery));
		}
		mContacts = contacts;
		// Lets any performFiltering call blocked on the latch continue, now that mContacts holds
		// the loaded contacts.
		countDownLatch.countDown();
		mAdapter.setItems(mContacts);	
		try {
			setListShownNoAnimation(true);
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
	}

	/**
	 * Any exception is swallowed, so an empty-text update made while the view is unavailable
	 * cannot crash a search update.
	 */
	private void setEmptyTextForSearchResult(CharSequence text) {
		try {
			setEmptyText(text);
			TextView emptyView = ButterKnife.findById(getView(), android.R.id.empty);
		} catch (Exception e){
		}
	}
	
	@Override
	protected void sendFirstMessage(String initialMsg) {
		List<AlrerelContact> users = new ArrayList<AlrerelContact>(mSelectedUsers.values());		
		// Copies the selected values into a new list.
		StartNewSecretChatEvent startNewChatEvent = new StartNewSecretChatEvent(users, initialMsg, PrefHelper.getExpiryTime());		
		EventBus.getDefault().post(startNewChatEvent);
	}
    
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
    	// Converts a list position that counts header rows into an index into the content adapter.
    	int itemposition = searchAdapter.getIndexForPosition(position);
    	handleSingleUserSelection(l, v, itemposition, id, position);
    }
    
	private void handleSingleUserSelection(ListView l, View v, int position, long id, int listPos) {
		AlrerelContact contact = mAdapter.getItem(position);

		// The contact may be replaced here, so the later uuid and layerId checks use the
		// replacement.
		contact = ContactsManager.getInstance().findAlternateContact(contact, false);

		// A contact without a uuid is matched to a stored contact by layerId; if none exists, it
		// gets a new GUID and is saved, and a failed save is only logged.
		if (contact.getUuid() == null) {
			AlrerelContact existingContact = ContactsManager.getInstance().getContactByLayerId(contact.getLayerId());
			if (existingContact == null) {
				contact.setUuid(Utils.generateGUID());
				try {
					DBHelper.getDao(AlrerelContact.class).create(contact);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			else {
				contact = existingContact;
			}
		}
		
		// Clears every chip and all typed text first, so a deselect leaves the box empty and a
		// select leaves just the new chip.
		mSearchBox.clearTokens();		
		mSearchBox.clearTypedText();
		mSearchBox.clearComposingText();		  			
		ContactChipsTextView.ContactModel selectionModel = new ContactChipsTextView.ContactModel(contact.getLayerId(), contact.getDisplayableName());
		
		// Selection is keyed by layerId, so tapping the same contact twice unselects it.
		if(mSelectedUsers.containsKey(contact.getLayerId())) {
			mSelectedUsers.remove(contact.getLayerId());			
			
			l.setItemChecked(listPos, false);			
		}
		else {	
			mSelectedUsers.put(contact.getLayerId(), contact);		
			mSearchBox.addObject(selectionModel);		    		
			l.setItemChecked(listPos, true);				
		}		
	}
	
	AlrerelMessengerService.SearchListener contactSearchResponseHandler = new AlrerelMessengerService.SearchListener() {

		@Override
		public void onSearchFailed(int httpErrorCode) {

			// Results that arrive after the query was cleared are ignored.
			if (!isSearching) {
				return;
			}
			AlrerelApp.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					companySearchOn = false;
					updateSearchResults(serverSearchFailedResponse, null, true);
				}
			});
		}

		@Override
		public void onSearchComplete(final ContactSearchResponse contactSearchResponse) {
			if (!isSearching) {
				return;
			}
			// Checked once here and again on the UI thread, because a newer query may replace the
			// request before the posted runnable runs.
			if (contactSearchRequest == null
					|| !contactSearchRequest.query.equals(contactSearchResponse.query)) {
				return;
			}

			AlrerelApp.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (contactSearchRequest == null
							|| !isSearching
							|| !contactSearchRequest.query.equals(contactSearchResponse.query)) {
						return;
					}

					List<AlrerelContact> contacts = new ArrayList<AlrerelContact>(contactSearchResponse.contacts.size());
					int count = 0;
					for (Contact contact : contactSearchResponse.contacts) {
						count++;
						AlrerelContact alrerelContact = new AlrerelContact();
						alrerelContact.setLayerId(contact.layerId);
						alrerelContact.setAlrerelId(contact.alrerelId);
						alrerelContact.setEmail(contact.email);
						alrerelContact.setFirstName(contact.firstName);
						alrerelContact.setLastName(contact.lastName);
						alrerelContact.setPhone(contact.phone);
						alrerelContact.setDisplayName(contact.firstName + " " + contact.lastName);
						alrerelContact.setAvatar(true);
						contacts.add(alrerelContact);
						// At most 40 server contacts are kept; for example, a response of 55
						// yields 40 rows.
						if (count == 40) {
							break;
						}
					}
					companySearchOn = false;
					updateSearchResults(contacts, null);
				}
			});
		}
	};
	
	public class ContactSecretFilter extends Filter {
		
		@Override
		protected FilterResults performFiltering(final CharSequence query) {
			FilterResults results = new FilterResults();
			
			AlrerelApp.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					serverSearchResults.clear();
					localSearchResults.clear();
					companySearchOn = true;
					isSearching = !TextUtils.isEmpty(query);
					// The server search starts only when the activity implements
					// CompanyContactSearcher; otherwise companySearchOn stays true, so local
					// updates keep showing the placeholder row when a company name is set.
					if (!TextUtils.isEmpty(query)) {
						mLastSearchQuery = query.toString();
						Activity activity = getActivity();						
						if (activity instanceof CompanyContactSearcher) {
							// lets make a search request to company contacts							
							CompanyContactSearcher contactSearcher = (CompanyContactSearcher) activity;
							contactSearchRequest = new ContactSearchRequest(query.toString(), 0, 5);
							contactSearchRequest.responseHandler = contactSearchResponseHandler;
							contactSearcher.searchCompanyContact(contactSearchRequest);
						}
					}
					else {
						companySearchOn = false;						
					    updateSearchResults(serverSearchResults, null);
					}
					
				};
			});				
			
			// wait until the local contacts have been loaded
			try {
				// Blocks the worker until the loader has delivered contacts at least once; with no
				// loader result, filtering never completes.
				countDownLatch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(query)) {
				isSearching = false;
				results.values = mContacts;
				results.count = mContacts.size();
			}
			else {
				isSearching = true;
				mLastSearchQuery = query.toString();
				List<AlrerelContact> filteredItems = ContactsController.instance().filterContacts(query.toString(), mContacts);
				results.count = filteredItems.size();
				results.values = filteredItems;				
				// The list is sorted after being stored in results, which holds the same list
				// object, so the published values are sorted too.
				ContactsLoader.sortOthersAfterAddressBook(filteredItems);
			}
			return results;
		}

		@SuppressWarnings("unchecked")		
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {		
			// Passing null for the server list keeps the server rows already shown and only adds
			// local matches.
			updateSearchResults(null, (List<AlrerelContact>) results.values);
			updateComposePanel();
		}		
	}	

	private void updateSearchResults(List<AlrerelContact> serverSearchResults, List<AlrerelContact> localSearchResults) {
		updateSearchResults(serverSearchResults, localSearchResults, false);
	}

	/**
	 * A null server list means a local-only update; a non-null one replaces the server rows. A
	 * failure adds a null row so the adapter can show the failure item.
	 */
	private void updateSearchResults(List<AlrerelContact> serverSearchResults, List<AlrerelContact> localSearchResults, boolean searchFailed) {
		if (serverSearchResults != null) {
			this.serverSearchResults.clear();
			this.serverSearchResults.addAll(serverSearchResults);
			if (searchFailed) {
				this.serverSearchResults.add(null);
				searchAdapter.searchFailed = true;
			}
			else {
				searchAdapter.searchFailed = false;
			}
		}
		else {
			searchAdapter.searchFailed = false;
			if (companyName != null && companySearchOn) {
				this.serverSearchResults.clear();
				this.serverSearchResults.add(null);
			}
		}

		// Appends rather than replaces; the clearing happens at the start of each filtering pass.
		if (localSearchResults != null) {
			this.localSearchResults.addAll(localSearchResults);
		}		
		
		cumulativeSearchResults.clear();
		cumulativeSearchResults.addAll(this.serverSearchResults);
		int botContactCount = 0;
		int othersCount = 0;
		
		if (this.localSearchResults != null) {
			cumulativeSearchResults.addAll(this.localSearchResults);
			for (AlrerelContact contact : this.localSearchResults) {				
				if (contact.isBotContact()) {
					botContactCount++;
					continue;
				}
				// A raw contact id of 0 marks a local contact as counted in the Others section.
				if (contact.getRawContactId() == 0)
					othersCount++;
			}
		}		
		mAdapter.setItems(cumulativeSearchResults);		
		searchAdapter.setSectionFlags(false, isSearching);		
		searchAdapter.getmSections().clear();
		int count = 0;
		// Each section header takes one list position, hence the +1 after the server rows.
		int myContactsindex;   //index at which my contact appears
		if (this.serverSearchResults.size() == 0) 	myContactsindex = count;
		else myContactsindex = count + this.serverSearchResults.size() + 1;
		// Headers sit at Address Book, Others, then Bots, which fits a local list ordered that
		// way. Example: 3 server and 5 local rows, of which 2 are others and 1 is a bot. The
		// company header goes at 0. myContactsindex is 4. The Others header goes at 4+1+5-2-1=7.
		// botContactindex is 5+4-1+1=9, then 10 after the Others shift.
		int botContactindex = this.localSearchResults.size() + myContactsindex-botContactCount +1;
		
		if (this.serverSearchResults.size() != 0) {
			searchAdapter.getmSections().put(AlrerelApp.getContext().getString(R.string.company_contacts_label), count);
		}
		
		if (this.localSearchResults.size() > 0) {
			if (this.localSearchResults.size() != botContactCount) {
				// When no address-book rows exist, the first local header is Others at
				// myContactsindex, and no second header is added.
				if((othersCount + botContactCount) == this.localSearchResults.size()){//If all non-bot results are other contacts show Others 
					searchAdapter.getmSections().put("Others", myContactsindex);
				}
				else {
				searchAdapter.getmSections().put("Address Book", myContactsindex);
				if (othersCount > 0) {
					searchAdapter.getmSections().put("Others", (myContactsindex+1+this.localSearchResults.size()-othersCount-botContactCount));
					botContactindex = botContactindex+1;
					}
				}
			}
		}
			
		if(botContactCount!=0) {  //add bot contact index if exists
			// With only bot rows there is no preceding local header, so the index drops by one;
			// for example, 2 bots and no server rows put Bots at 0.
			if(this.localSearchResults.size() == botContactCount) botContactindex = botContactindex-1;
			searchAdapter.getmSections().put("Bots", botContactindex); 
		}
		
		// With nothing to show, a failed search shows the no-network text and any other case shows
		// the no-results text with the query.
		if (cumulativeSearchResults.size() == 0) {
			if (searchFailed) {
				setEmptyTextForSearchResult(AlrerelApp.getContext().getText(R.string.no_network));
			}
			else {
				setEmptyTextForSearchResult(AlrerelApp.getContext().getString(R.string.no_contacts_found_with, mLastSearchQuery));
			}
		}
		searchAdapter.notifyDataSetChanged();
	}
	
	public class SearchSecretAdapter<T> extends SimpleSectionAdapter<T> implements Filterable {
		ContactSecretFilter mFilter;
		public SearchSecretAdapter(Context context, BaseAdapter adapter, int sectionHeaderLayout, int sectionHeaderTextViewId) {
			super(context, adapter, sectionHeaderLayout, sectionHeaderTextViewId, false, false, true);
			setClearSectionsOnSearch(false);
			setSecret();
		}
		
		@Override
		public Filter getFilter() {
			// Created lazily, so each adapter keeps one filter instance for all queries.
			if (mFilter == null) {
				mFilter = new ContactSecretFilter();
			}
			return mFilter;
		}		
	}
}
