/*
 * Lists the attachments that a ConversationFilesLoader returns for one conversation, one row each,
 * and opens an attachment when its row is tapped. onCreate works out the conversation id from the
 * intent extras, where a passed contact can override it, and then starts the loader.
 * onCreateLoader shows the progress layout and builds the loader. onLoadFinished hides the
 * progress layout and then either fills the ListView through an EasyAdapter of FileItemHolder rows
 * or shows the empty layout. FileItemHolder puts one type-specific widget into each row, and
 * onItemClick pulls that widget out of the tapped row to run its action. The activity finishes
 * with RESULT_OK from the send button, or with code 5492 when a self-remove broadcast arrives
 * while it is started.
 */
package com.alrerel.android.ui;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alrerel.android.R;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.components.ServiceBinder;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.ui.loaders.ConversationFilesLoader;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.widget.attachments.AudioAttachmentView;
import com.alrerel.android.widget.attachments.ChatView;
import com.alrerel.android.widget.attachments.ContactAttachmentView;
import com.alrerel.android.widget.attachments.FileAttachmentView;
import com.alrerel.android.widget.attachments.FormAttachmentView;
import com.alrerel.android.widget.attachments.ImageAttachmentView;
import com.alrerel.android.widget.attachments.LocationAttachmentView;
import com.alrerel.android.widget.attachments.VideoAttachmentView;
import com.google.common.collect.Lists;
import com.squareup.phrase.Phrase;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.parceler.Parcels;

import timber.log.Timber;

import uk.co.ribot.easyadapter.EasyAdapter;
import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

public class ConversationFilesActivity extends AbstractServiceBaseActivity
        implements LoaderManager.LoaderCallbacks<List<Attachment>>, AdapterView.OnItemClickListener {

    @BindView(R.id.chat_listview)
    ListView mFileListView;

    @BindView(R.id.empty_file_layout)
    LinearLayout mEmptyFileLayout;

    @BindView(R.id.loader_layout)
    RelativeLayout mLoaderLayout;

    /**
     * Optional contact from the "contact" extra; when non-null it can override mConversationId and
     * is also handed to the loader.
     */
    AlrerelContact mContact;
    /**
     * Conversation whose files are listed, held as a string; it starts as the "conversation_id"
     * extra and is null when that extra is absent and no Member row overrides it.
     */
    String mConversationId;
    ContactsManager mContactsManager;
    /**
     * Replaced by the loader's result in onLoadFinished, so it may become null there; this
     * starting empty list is never put in an adapter.
     */
    List<Attachment> mAttachmentList = Lists.newArrayList();
    /**
     * Id of this activity's only loader; initLoader reuses an existing loader with this id, such
     * as one kept across a configuration change, instead of creating a new one.
     */
    final int LOADER_ID = 3526;

    /**
     * One receiver per activity, passed to Ui.listenBroadcast in onStart and to
     * Ui.unlistenBroadcast in onStop, so self-remove broadcasts are handled only while the
     * activity is started.
     */
    SelfRemoveReceiver mSelfRemoveReceiver = new SelfRemoveReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_list);
        enableHomeUp();
        mContact = Parcels.unwrap(getIntent().getParcelableExtra("contact"));
        mContactsManager = ContactsManager.getInstance();
        mConversationId = getIntent().getStringExtra("conversation_id");
        Timber.d("FILES PROB: conversation id passed "+mConversationId);

        // When a contact is passed, its conversation replaces the "conversation_id" extra: the
        // conversation of the first Member row with that contact_id wins. When there is no such
        // row, or on SQLException, the extra's value is kept.
        if (mContact != null) {
            try {
                List<Member> members = null;
                members = DBHelper.getAllByFieldValue("contact_id", mContact.getId(), Member.class);
                if (!members.isEmpty()) {
                    Member member = members.get(0);
                    // Example: if the first Member's conversation has id 42, mConversationId
                    // becomes "42".
                    long convId = member.getConversation().getId();
                    mConversationId = String.valueOf(convId);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Must run after mConversationId is settled, because onCreateLoader reads that field when
        // it builds the ConversationFilesLoader.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Ui.listenBroadcast(this, mSelfRemoveReceiver,
                new IntentFilter("com.alrerel.action.SELF_REMOVE_CONVERSATION"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the call in onStart, so each start registers the receiver once and each stop
        // removes it.
        Ui.unlistenBroadcast(this, mSelfRemoveReceiver);
    }

    @Override
    public ServiceBinder initServiceBinder() {
        return new ServiceBinder(this, this.getLocalClassName());
    }

    public class SelfRemoveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // 5492 is a result code distinct from the RESULT_OK that sendFileToConversation sets,
            // so the caller receives a different code for this exit.
            ConversationFilesActivity.this.setResult(5492);
            ConversationFilesActivity.this.finish();
        }
    }

    @Override
    public Loader<List<Attachment>> onCreateLoader(int id, Bundle args) {
        // The progress layout stays visible until onLoadFinished hides it.
        mLoaderLayout.setVisibility(View.VISIBLE);
        Timber.d("FILES PROB: onCreateLoader conversation Id "+mConversationId);
        // The loader receives the conversation id and contact as they stand after onCreate,
        // including any override from the Member lookup.
        ConversationFilesLoader fileLoader = new ConversationFilesLoader(this, mConversationId, mContact);
        return fileLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<Attachment>> loader, List<Attachment> data) {
        mLoaderLayout.setVisibility(View.GONE);
        // The result is stored even when it is null; the check below treats null the same as an
        // empty list.
        mAttachmentList = data;

        if ((mAttachmentList != null) && (!mAttachmentList.isEmpty())) {
            mEmptyFileLayout.setVisibility(View.GONE);
            // A new adapter is built on each finished load, with one FileItemHolder row per
            // attachment in the loader's order.
            mFileListView.setAdapter(new EasyAdapter(this, FileItemHolder.class,
                mAttachmentList));
        } else {
            mEmptyFileLayout.setVisibility(View.VISIBLE);
            // The list is hidden as well, so only the empty layout is on screen.
            mFileListView.setVisibility(View.GONE);
        }
        // Set on both paths; when the list is hidden or has no adapter, no taps reach it.
        mFileListView.setOnItemClickListener(this);
    }

    @Override
    public void onLoaderReset(Loader<List<Attachment>> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Depends on the row layout: the row root is a LinearLayout whose second child is a
            // LinearLayout, and that layout's first child is the widget FileItemHolder added. A
            // row of an unrecognised type has no widget, so getChildAt(0) is null and the call
            // below throws into the catch.
            ChatView cView = (ChatView) ((LinearLayout) ((LinearLayout) view).getChildAt(1)).getChildAt(0);
            cView.performViewAction();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.crashlyticsLog("CFActivity", "Error opening attachment");
            LogUtils.crashlyticsLog(e);
        }
    }

    @OnClick(R.id.send_file)
    public void sendFileToConversation() {
        // Sets RESULT_OK with no data intent, so the caller receives only the code.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Binds one Attachment to one row: it sets the sender line and the date and adds at most one
     * widget, chosen by attachment type, to mFileContainer.
     */
    @LayoutId(R.layout.file_list_items)
    public static class FileItemHolder extends ItemViewHolder<Attachment> {
        @ViewId(R.id.file_container)
        LinearLayout mFileContainer;

        @ViewId(R.id.file_date)
        TextView mFileDate;

        @ViewId(R.id.sender_name)
        TextView mSenderName;

        /**
         * Read once, when FileItemHolder is first initialised, and shared by every row;
         * attachments without a contact are labelled with this contact's name.
         */
        static AlrerelContact mSelfContact = ContactsManager.getInstance().getSelf(false);

        public FileItemHolder(View view) {
            super(view);
        }

        @Override
        public void onSetValues(Attachment attachment, PositionInfo positionInfo) {
            Timber.d("Attachment: " + attachment);
            // A holder can be bound again to another attachment, so the old widget is removed
            // first; otherwise widgets would pile up and onItemClick would act on the oldest one.
            mFileContainer.removeAllViews();
            if (attachment != null) {
                // The name is "First Last" only when both parts are non-empty; otherwise it is
                // just the first name. For example, first name "Sam" with an empty last name gives
                // "Sam". The same rule applies to the self contact.
                String senderName = null;
                if (attachment.getContact() != null) {
                    if ((!TextUtils.isEmpty(attachment.getContact().getFirstName()))
                            && (!TextUtils.isEmpty(attachment.getContact().getLastName()))) {
                        senderName = attachment.getContact().getFirstName()+" "+attachment.getContact().getLastName();
                    } else {
                        senderName = attachment.getContact().getFirstName();
                    }
                } else {
                    AlrerelContact c = mSelfContact;
                    if ((!TextUtils.isEmpty(c.getFirstName()))
                            && (!TextUtils.isEmpty(c.getLastName()))) {
                        senderName = c.getFirstName()+" "+c.getLastName();
                    } else {
                        senderName = c.getFirstName();
                    }
                }

                // When the name is empty the text is cleared; otherwise Phrase fills the
                // sender_name key in the R.string.by pattern.
                if (! TextUtils.isEmpty(senderName)) {
                    CharSequence name_text = Phrase.from(getContext(), R.string.by)
                            .put("sender_name", senderName)
                            .format();
                    mSenderName.setText(name_text);
                } else {
                    mSenderName.setText("");
                }
                String attachmentType = attachment.getAttachmentType();
                String uri = attachment.getLocalUri();
                String thumbnailUri = attachment.getVideoImageLocalUri();
                Date fileDate = getSentOrReceivedDate(attachment.getMessage());
                Timber.d("Attachment type : "+attachmentType);
                // A null or empty type, or a type matching none of the branches, adds no widget,
                // but the name and date are still set. IMAGE and PHOTO share one widget, and the
                // literal "Voice Memo" is treated as AUDIO.
                if ((!TextUtils.isEmpty(attachmentType))) {
                    if ((attachmentType.equals
                            (MessageContentType.IMAGE.value()))
                            || (attachmentType.equals(MessageContentType.PHOTO.value()))) {
                        setImageAttachment(attachment, positionInfo.getPosition());
                    } else if (attachmentType.equals
                            (MessageContentType.VIDEO.value())) {
                        setVideoAttachment(attachment, positionInfo.getPosition());
                    } else if (attachmentType.equals(MessageContentType.CONTACT.value())) {
                        setContactAttachment(attachment, positionInfo.getPosition());
                    } else if (attachmentType.equals(MessageContentType.LOCATION.value())) {
                        setLocationAttachment(attachment, positionInfo.getPosition());
                    } else if ((attachmentType.equals
                            (MessageContentType.FILE.value()))) {
                        setFileAttachment(attachment);
                    } else if (attachmentType.equals
                            (MessageContentType.AUDIO.value()) ||
                            attachmentType.equals("Voice Memo")) {
                        setAudioFileAttachment(attachment);
                    } else if (attachmentType.equals(MessageContentType.FORM.value())) {
                        setFormAttachment(attachment);
                    }
                }
                if (fileDate != null) {
                    // hh is the 12-hour clock and a is the AM/PM marker, so a time of 14:07 prints
                    // as "02:07 PM"; the formatter uses the device's default locale and time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd hh:mm a");
                    mFileDate.setText(sdf.format(fileDate));
                } else {
                    mFileDate.setText("");
                }
            }
        }

        private Date getSentOrReceivedDate(final ChatMessage message) {
            // Uses the sent time, or getCreated_at_withTimeFix when the sent time is null.
            return message.getSentAt() == null ? message.getCreated_at_withTimeFix() : message.getSentAt();
        }

        private void setFormAttachment(Attachment attachment) {
            FormAttachmentView formAttachmentView = new FormAttachmentView(getContext());
            formAttachmentView.setFileAttachment(attachment);
            mFileContainer.addView(formAttachmentView,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        private void setAudioFileAttachment(Attachment attachment) {
            AudioAttachmentView fileAttachmentView = new AudioAttachmentView(getContext());
            fileAttachmentView.setFileAttachment(attachment);
            Timber.d("setAudioFileAttachment");
            mFileContainer.addView(fileAttachmentView,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        private void setImageAttachment(Attachment attachment, int pos) {
            Timber.d("Image attachment : " + attachment);
            ImageAttachmentView cia = new ImageAttachmentView(getContext());
            cia.setImageAttachment(attachment);
            mFileContainer.addView(cia,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        }

        private void setVideoAttachment(Attachment attachment, int pos) {
            Timber.d("Video attachment : " + attachment);

            VideoAttachmentView cva = new VideoAttachmentView(getContext());
            cva.setVideoAttachment(attachment);
            // Only the video widget is WRAP_CONTENT wide; every other widget fills the container
            // in both directions.
            mFileContainer.addView(cva,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        private void setContactAttachment(Attachment attachment, int pos) {
            ContactAttachmentView ca = new ContactAttachmentView(getContext());
            ca.setContactAttachment(attachment);
            mFileContainer.addView(ca,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        }

        private void setLocationAttachment(Attachment attachment, int pos) {
            LocationAttachmentView locationAttachment = new LocationAttachmentView(getContext());
            locationAttachment.setLocationAttachment(attachment);
            mFileContainer.addView(locationAttachment,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        private void setFileAttachment(Attachment attachment) {
            FileAttachmentView fileAttachmentView = new FileAttachmentView(getContext());
            fileAttachmentView.setFileAttachment(attachment);
            mFileContainer.addView(fileAttachmentView,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, but every item, Home included, is still passed to the
        // superclass, and its return value is used.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While the MediaViewer singleton is visible, Back goes to it and the activity stays open.
        if (MediaViewer.instance().isVisible()) {
            MediaViewer.instance().onBackPressed(this);
        } else {
            super.onBackPressed();
        }
    }
}
