/*
 * Hosts a contact picker. It places an AllContactsFragment set up for attaching and binds a
 * service between onStart and onStop so company-contact searches can be sent. It finishes with the
 * chosen contact once an AttachContactEvent arrives on the bus, returning RESULT_OK with the id
 * under "contact_id".
 */
package com.alrerel.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.alrerel.android.R;
import com.alrerel.android.components.ServiceBinder;
import com.alrerel.android.events.AttachContactEvent;
import com.alrerel.android.request.model.ContactSearchRequest;
import com.alrerel.android.ui.interfaces.CompanyContactSearcher;

import de.greenrobot.event.EventBus;

import timber.log.Timber;

public class ContactsAttachmentActivity extends AbstractBaseActivity implements CompanyContactSearcher {

    private ServiceBinder mServiceBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attach_contact);

        // Created once per activity instance; binding follows visibility through onStart and
        // onStop.
        mServiceBinder = new ServiceBinder(this, "**");
        attachContactFragment();
        EventBus.getDefault().register(this);
        enableHomeUp();
    }

    protected void onStart(){
        super.onStart();
        mServiceBinder.startAndBind();
    }

    protected void onStop() {
        if(null != mServiceBinder){
            mServiceBinder.release();
        }
        super.onStop();
    }

    @Override
    public void searchCompanyContact(ContactSearchRequest contactSearchRequest) {
        if(mServiceBinder != null){
            // 102: company contacts search request
            mServiceBinder.sendMessage(mServiceBinder.obtainMessage(102, contactSearchRequest));
        }
    }

    private void attachContactFragment() {
        AllContactsFragment fragment = AllContactsFragment.getInstance("contactAttach", true);
        // replace removes whatever fragment currently occupies main_content before adding this
        // one.
        getFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
    }

    /**
     * EventBus delivers this on the main thread because of the onEventMainThread name. The result
     * must be set before finish for the caller to receive it.
     */
    public void onEventMainThread(AttachContactEvent event) {
        Timber.d("finishing");
        Intent intent = new Intent();
        intent.putExtra("contact_id", event.getAlrerelContactId());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow behaves exactly like the back button.
                onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
