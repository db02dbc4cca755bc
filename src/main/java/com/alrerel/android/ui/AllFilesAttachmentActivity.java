/*
 * Lists every stored photo, video, file or image attachment with progress 2 or 4 that is not
 * deleted and whose message has no external_source, newest first, with a search box that narrows
 * the list by attachment name. A raw SQLite cursor backs a CursorAdapter, and each row is mapped
 * back to an Attachment entity through the ORMLite DAO and bound into a FileItemHolder. Binding
 * runs in two passes: the first, with a null PositionInfo, starts a background refresh of the
 * attachment's message, conversation and contact, and the refreshed entity is then bound again
 * with a non-null position so sender, group name and date can be shown. Each search text change
 * runs the adapter's Filter, whose FilterQueryProvider re-queries with a LIKE clause, and the
 * filter listener then updates the subtitle count and the empty-state layout.
 */
package com.alrerel.android.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.utils.AttachmentUtils;
import com.alrerel.android.utils.BundleBuilder;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.widget.attachments.ChatView;
import com.alrerel.android.widget.attachments.FileAttachmentView;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.Dao;
import com.squareup.phrase.Phrase;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import timber.log.Timber;

import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

public class AllFilesAttachmentActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

  @BindView(R.id.chat_listview)
  ListView mFileListView;
  /**
   * Created in onCreate with the initial cursor; onDestroy releases whatever cursor it holds at
   * that point.
   */
  private AttachmentAdapter attachmentAdapter;


  @BindView(R.id.empty_file_layout)
  RelativeLayout mEmptyFileLayout;

  @BindView(R.id.loader_layout)
  RelativeLayout mLoaderLayout;

  private SearchView mSearchView;

  /**
   * True only between the search icon click and the SearchView close; text changes that arrive
   * while it is false are ignored.
   */
  private boolean isSearchActive;
  /**
   * Last search text seen while searching; it is written here but not read anywhere in this class.
   */
  String query;
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_all_files_attachment);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    ButterKnife.bind(this);
    // The id column is aliased to _id because CursorAdapter requires a _id column; the subquery
    // drops attachments whose message has an external_source, and progress 2 or 4 matches the
    // states the row click will open.
    Cursor mCursor = DBHelper.getReadableDatabase().rawQuery("select id as _id, * from attachments where (progress = 2 or progress = 4) and deleted = 0 and attachmentType in ('photo', 'video', 'file', 'image') and message_id in (select id from messages where external_source is null) order by createdAt DESC", new String[]{});
    // The subtitle shows the total row count, so 12 matching attachments put 12 into the
    // all_files_subtitle format.
    String string = String.format(getString(R.string.all_files_subtitle), mCursor.getCount());
    // The empty layout is only made visible here; its starting visibility comes from the layout
    // resource.
    if (mCursor.getCount() == 0) {
      mEmptyFileLayout.setVisibility(View.VISIBLE);
    }

    getSupportActionBar().setSubtitle(string);
    attachmentAdapter = new AttachmentAdapter(this, mCursor);
    // The filter calls this off the main thread, and CursorAdapter then swaps in the returned
    // cursor and closes the previous one.
    attachmentAdapter.setFilterQueryProvider(new FilterQueryProvider() {
      @Override public Cursor runQuery(CharSequence constraint) {
        Cursor newCursor;
        if (constraint != null) {
          // The constraint is wrapped in % for a substring match and passed as a bind argument, so
          // quotes in the search text cannot break the SQL; typing "inv" matches a name such as
          // "Invoice.pdf", since SQLite LIKE ignores ASCII case.
          newCursor = DBHelper.getReadableDatabase().rawQuery("select id as _id, * from attachments where (progress = 2 or progress = 4) and deleted = 0 and attachmentType in ('photo', 'video', 'file', 'image') and message_id in (select id from messages where external_source is null) and attachmentName LIKE ? order by createdAt DESC", new String[]{"%" + constraint.toString() + "%"});
        } else {
          // A null constraint restores the full list; this SQL must stay identical to the query in
          // onCreate, or clearing a search shows a different set than the first load.
          newCursor = DBHelper.getReadableDatabase().rawQuery("select id as _id, * from attachments where (progress = 2 or progress = 4) and deleted = 0 and attachmentType in ('photo', 'video', 'file', 'image') and message_id in (select id from messages where external_source is null) order by createdAt DESC", new String[]{});
        }
        return newCursor;
      }
    });
    mFileListView.setAdapter(attachmentAdapter);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.file_filter_menu, menu);
    return true;
  }
  /**
   * Listeners are set each time the menu is prepared, and each setter replaces the previous
   * listener, so repeated calls do not stack handlers.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem searchMenu = menu.findItem(R.id.menu_search);
    mSearchView = (SearchView) MenuItemCompat.getActionView(searchMenu);
    mSearchView.setOnQueryTextListener(queryListener);
    mSearchView.setOnSearchClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        onStartSearch();
      }
    });
    mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
      @Override public boolean onClose() {
        onStopSearch();
        return false;
      }
    });

    searchMenu.setVisible(true);
    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  protected void onDestroy() {
    // Passing null closes the adapter's current cursor, including one produced by an earlier
    // filter.
    attachmentAdapter.changeCursor(null);
    super.onDestroy();
  }

  /**
   * Null or empty text clears the filter. Text that is only spaces, such as "  ", does neither, so
   * the previous results stay. Other text is filtered untrimmed, so "a " searches for "%a %".
   */
  private void onQueryChanged(String query) {

    if (isSearchActive) {
      this.query = query;
      // An empty string reaches this branch, and the following check skips it too, so only one
      // filter call is made.
      if (TextUtils.isEmpty(query)) {
        // clear search
        attachmentAdapter.getFilter().filter(null, filterListener);
      }
      if (query == null || query.trim().isEmpty()) {
      } else {
        attachmentAdapter.getFilter().filter(query, filterListener);
      }
    }
  }

  /**
   * Runs on the main thread after the filtered cursor has been swapped in; count is the new row
   * count, used for the subtitle and to toggle the empty layout, and the list scrolls back to the
   * top.
   */
  private Filter.FilterListener filterListener = new Filter.FilterListener() {
    public void onFilterComplete(int count) {
      attachmentAdapter.notifyDataSetChanged();
      mFileListView.setSelectionAfterHeaderView();
      String string = String.format(getString(R.string.all_files_subtitle), count);
      getSupportActionBar().setSubtitle(string);
      if (count > 0) {

        mEmptyFileLayout.setVisibility(View.GONE);
      } else {

        mEmptyFileLayout.setVisibility(View.VISIBLE);
      }
    }
  };


  private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

    @Override
    public boolean onQueryTextSubmit(String query) {
      // Submitting adds nothing, because filtering already happens on every text change.
      return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

      Timber.d("!!Search Search for : " + newText);
      onQueryChanged(newText);

      return false;
    }
  };

  /**
   * Called from the SearchView's search-click listener, which opens the window in which text
   * changes are applied.
   */
  private void onStartSearch() {
    isSearchActive = true;
  }

  /**
   * Resets only visibility and the flag; the adapter's current cursor is left as it is.
   */
  protected void onStopSearch() {
    try {
      mFileListView.setVisibility(View.VISIBLE);
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
    showNoFilesLayout(false);
    isSearchActive = false;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      case R.id.menu_search:
        // Only marks the SearchView activated; the result still comes from the superclass.
        mSearchView.setActivated(true);
        break;
    }
    return super.onOptionsItemSelected(item);
  }
  /**
   * Holder for the files list adapter
   */
  @SuppressWarnings("unused") @LayoutId(R.layout.all_files_list_item) public static class FileItemHolder
      extends ItemViewHolder<Attachment> {

    @ViewId(R.id.sender_name)
    TextView mSenderName;
    @ViewId(R.id.file_date)
    TextView mFileDate;
    @ViewId(R.id.file_name)
    TextView mFileName;
    @ViewId(R.id.file_size)
    TextView mFileSize;
    @ViewId(R.id.icon_image)
    ImageView mIconImageView;
    @ViewId(R.id.icon_extension)
    TextView mIconExtension;
    @ViewId(R.id.file_icon_container)
    ViewGroup mFileIconContainer;
    @ViewId(R.id.file_item_container)
    ViewGroup mFileItemContainer;

    /**
     * One single-thread executor per holder, so refresh tasks for a row run one at a time in the
     * order they were started.
     */
    private ExecutorService executor;
    private Future<?> futureTask;
    /**
     * The most recent refresh for this row, kept so that it can be cancelled when the row is bound
     * to another attachment.
     */
    private AttachmentRefreshTask refreshTask;

    /**
     * Loaded by the first holder and shared by every row as the default icon.
     */
    static Drawable mFileIconDrawable;
    /**
     * Fetched once when the class is initialised; used as the sender whenever an attachment has no
     * contact.
     */
    static AlrerelContact mSelfContact = ContactsManager.getInstance().getSelf(false);
    /**
     * Shared non-null marker for the second binding pass; only its non-nullness is checked, never
     * its contents.
     */
    private static PositionInfo defaultPosition = new PositionInfo();

    public FileItemHolder(View itemView) {
      super(itemView);
      this.executor = Executors.newSingleThreadExecutor();
      if (mFileIconDrawable == null) {
        mFileIconDrawable = getContext().getResources().getDrawable(R.drawable.filesicon);
      }
      // Adds the row click handler once per inflated view; later binds only change which item
      // getItem returns.
      onSetListeners();
    }

    @Override public void onSetListeners() {
      super.onSetListeners();
      mFileItemContainer.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // getItem returns the entity set by the latest onSetValues, so a click opens whichever
          // attachment the row currently shows.
          Attachment attachment = getItem();
          Timber.d("Attachment: "+attachment.toString());
          String attachmentType = attachment.getAttachmentType();
          MessageContentType sType = MessageContentType.fromString(attachmentType);
          // Same progress states as the list query; any other state only shows a toast.
          if ((attachment.getProgress() == 4) || (attachment.getProgress() == 2)) {

            switch (sType) {
              case PHOTO:
              case IMAGE:
                Intent i = new Intent(getContext(), MediaActivity.class);
                i.putExtra("attachment", attachment);
                getContext().startActivity(i);
                break;
              case VIDEO:
                // Plays the local file, with orientation fixed at 0.
                Ui.startActivity(getContext(), VideoPlayerActivity.class, new BundleBuilder().putString("url", attachment.getLocalUri()).putInt("orientation", 0).build());
                break;
              default:
                // Any other type, such as file, goes to the generic attachment preview.
                FileAttachmentView.previewAttachment(getContext(), attachment, false);
            }
          } else {
            Ui.toast(getContext(), R.string.file_doesnt_exist_on_phone);
          }
        }
      });
    }

    /**
     * The positionInfo argument picks the pass: null starts the background refresh, and non-null
     * fills the sender line from the refreshed message, conversation and contact.
     */
    @Override public void onSetValues(Attachment attachment, PositionInfo positionInfo) {
      LogUtils.d(this.getClass().getName(), attachment.toString());
      setItem(attachment);
      if (attachment != null) {

        // First bind: refresh the related rows in the background, then bind again
        if (positionInfo == null) {
          // Cancelling the earlier task stops it from rebinding this recycled row with a different
          // attachment.
          if (refreshTask != null) {
            refreshTask.cancel(true);
          }
          refreshTask = new AttachmentRefreshTask(this);
          refreshTask.executeOnExecutor(executor, attachment);
          LogUtils.d(this.getClass().getName(), attachment.getId() + " : " + attachment.getAttachmentName()
              + " execute on executor");
          // Clears the previous row's sender so that stale text does not show while the refresh
          // runs.
          mSenderName.setText(null);
        } else {
        	// The name is "first last" when both parts are non-empty, otherwise the first name
        	// alone, so first "Sam" with an empty last name gives "Sam".
        	String senderName = null;
          if (attachment.getContact() != null) {
          	if (! TextUtils.isEmpty(attachment.getContact().getFirstName()) && !TextUtils.isEmpty(attachment.getContact().getLastName())) {
          		senderName = attachment.getContact().getFirstName()+" "+attachment.getContact().getLastName();
					} else {
						senderName = attachment.getContact().getFirstName();
					}
          } else {
            AlrerelContact c = mSelfContact;
            if (! TextUtils.isEmpty(c.getFirstName()) && !TextUtils.isEmpty(c.getLastName())) {
              senderName = c.getFirstName()+" "+c.getLastName();
            } else {
              senderName = c.getFirstName();
            }
          }
          // When the name is empty the sender line keeps the null set in the first pass.
          if (! TextUtils.isEmpty(senderName)) {
            CharSequence byString = Phrase.from(getContext(), R.string.by)
                .put("sender_name", senderName)
                .format();
            mSenderName.setText(byString);
            // Needs the message loaded; the conversation read here is the one refreshed in the
            // background.
            Conversation conversation = attachment.getMessage().getConversation();
            // Group chats append " @" plus the conversation name, and a missing conversation
            // appends " (deleted)".
            if (conversation != null && conversation.isGroup()) {
              String conversationName = conversation.getConvName();
              mSenderName.append(" @"+ conversationName);
            }

            if (conversation == null) {
              mSenderName.append(" (deleted)");
            }
            // Fades the sender line in from 10% to full opacity over 100 ms, since it appears
            // after the async refresh.
            AlphaAnimation a = new AlphaAnimation(0.1f, 1);
            a.setDuration(100);
            mSenderName.startAnimation(a);
          }
        }


        String attachmentType = attachment.getAttachmentType();
        String image = attachment.getLocalUri();
        String videoImage = attachment.getVideoImageLocalUri();

        Date fileDate = getSentOrReceivedDate(attachment.getMessage());

        // Passed to the image, video, contact and location setters, none of which read their int
        // parameter.
        int width = -1;
        // Resets the icon and hides the extension before the type-specific setters run, so a
        // recycled row does not keep the previous thumbnail or label.
        mIconImageView.setImageDrawable(mFileIconDrawable);
        mIconExtension.setVisibility(View.GONE);
        // Image or photo shows a thumbnail, video shows its preview image, and file, audio or
        // "Voice Memo" show an extension label; contact, location, form and unknown types keep the
        // default icon.
        if (! TextUtils.isEmpty(attachmentType)) {
          if (attachmentType.equals(MessageContentType.IMAGE.value()) || attachmentType.equals(
              MessageContentType.PHOTO.value())) {
            setImageAttachment(attachment, width);
          } else if (attachmentType.equals(MessageContentType.VIDEO.value())) {
            setVideoAttachment(attachment, width);
          } else if (attachmentType.equals(MessageContentType.CONTACT.value())) {
            setContactAttachment(attachment, width);
          } else if (attachmentType.equals(MessageContentType.LOCATION.value())) {
            setLocationAttachment(attachment, width);
          } else if (attachmentType.equals(MessageContentType.FILE.value())) {
            setFileAttachment(attachment);
          } else if (attachmentType.equals(MessageContentType.AUDIO.value()) || attachmentType.equals(
              "Voice Memo")) {
            setAudioFileAttachment(attachment);
          } else if (attachmentType.equals(MessageContentType.FORM.value())) {
            setFormAttachment(attachment);
          }
        }


        // The date is shown only on the second pass and cleared on the first, so a recycled row
        // never shows another attachment's date.
        if (fileDate != null && positionInfo != null) {
        	// Pattern gives abbreviated month, day, and 12-hour time with an AM/PM marker, with no
        	// year.
        	SimpleDateFormat sdf = new SimpleDateFormat("MMM dd hh:mm a");
          mFileDate.setText(sdf.format(fileDate));
          AlphaAnimation a = new AlphaAnimation(0.1f, 1.0f);
          a.setDuration(50);
					mFileDate.startAnimation(a);
          Timber.d("Robin : "+attachment.getAttachmentName()+" :  "+fileDate);

        } else {
          mFileDate.setText(null);
        }

        // Name and size are set on both passes, so they appear at once without waiting for the
        // refresh.
        String fileName = attachment.getAttachmentName();
        mFileName.setText(fileName);
        mFileSize.setText(AttachmentUtils.humanReadableByteCount(attachment.getSize(), false));

      }
    }

    /**
     * Prefers sentAt and falls back to getCreated_at_withTimeFix when it is null; the message must
     * not be null.
     */
    private Date getSentOrReceivedDate(ChatMessage message) {
      return message.getSentAt() == null ?
          message.getCreated_at_withTimeFix() :
          message.getSentAt();
    }


    /**
     * Shows the extension as a label over the default icon, with every dot removed, so ".pdf"
     * becomes "pdf"; a null extension leaves the label hidden.
     */
    private void setFileIcon(Attachment attachment) {
      String ext = AttachmentUtils.getAttachmentExtension(attachment);
      if (ext != null) {
        ext = ext.replaceAll("\\.", "");
        mIconExtension.setText(ext);
        mIconExtension.setVisibility(View.VISIBLE);
      }
    }

    private void setFormAttachment(Attachment attachment) {

    }

    private void setAudioFileAttachment(Attachment attachment) {
      setFileIcon(attachment);
    }

    /**
     * Picasso loads the local file off the main thread and shows add_photo if loading fails; with
     * no local path the extension label is used instead.
     */
    private void setImageAttachment(Attachment attachment, int i) {
      if (attachment.getLocalUri() != null) {
        Picasso.with(AlrerelApp.getContext()).load(new File(attachment.getLocalUri())).error(R.drawable.add_photo).into(mIconImageView);
        mIconExtension.setVisibility(View.GONE);
      } else {
        setFileIcon(attachment);
      }
    }

    /**
     * Shows the video's preview image when one is stored locally, otherwise the extension label.
     */
    private void setVideoAttachment(Attachment attachment, int i) {
      if (attachment.getVideoImageLocalUri() != null) {
        Picasso.with(AlrerelApp.getContext()).load(new File(attachment.getVideoImageLocalUri())).into(mIconImageView);
        mIconExtension.setVisibility(View.GONE);
      } else {
        setFileIcon(attachment);
      }
    }

    private void setContactAttachment(Attachment attachment, int i) {
    }

    private void setLocationAttachment(Attachment attachment, int i) {
    }
    private void setFileAttachment(Attachment attachment) {
      setFileIcon(attachment);
    }
    /**
     * Holds the holder only weakly, so a pending refresh does not keep a discarded row alive; it
     * runs on the holder's own executor.
     */
    private static class AttachmentRefreshTask extends AsyncTask<Attachment, Integer, com.alrerel.android.persist.db.conversations.Attachment> {
      WeakReference<FileItemHolder> weakReference;
      public AttachmentRefreshTask(FileItemHolder fileItemHolder) {
        this.weakReference = new WeakReference<>(fileItemHolder);
      }

      /**
       * Refreshes the message, then the conversation reached through it, then the contact,
       * checking for cancellation before each step. A SQLException is only printed, and the entity
       * is still returned and rebound with whatever was loaded. A task cancelled before it starts
       * returns null.
       */
      @Override protected com.alrerel.android.persist.db.conversations.Attachment doInBackground(Attachment... params) {
        Attachment attachment = null;


        if (! isCancelled()) {

           attachment = params[0];
          LogUtils.d(this.getClass().getName(), attachment.getId() + " : " + attachment.getAttachmentName()
              + " execute on executor1");

          try {
            if (attachment.getMessage() != null && ! isCancelled()) {
              DBHelper.refresh(attachment.getMessage());
            }
            if (attachment.getMessage().getConversation() != null && ! isCancelled()) {
              DBHelper.refresh(attachment.getMessage().getConversation());
            }
            if (attachment.getContact() != null && ! isCancelled()) {
              DBHelper.refresh(attachment.getContact());
            }

          } catch (SQLException e) {
            e.printStackTrace();
          }
        }
        return attachment;

      }

      @Override protected void onPostExecute(com.alrerel.android.persist.db.conversations.Attachment attachment) {
        LogUtils.d(FileItemHolder.AttachmentRefreshTask.this
            .getClass()
            .getName(), attachment.getId() + " : " + attachment.getAttachmentName()
            + " execute on executor2"
        );

        // Passing defaultPosition sends onSetValues down the second path, which starts no new
        // refresh, so each row refreshes once per first bind.
        if (attachment != null && ! isCancelled()) {
          FileItemHolder fileItemHolder = weakReference.get();
          if (fileItemHolder != null) {
            LogUtils.d(FileItemHolder.AttachmentRefreshTask.this
                .getClass()
                .getName(), attachment.getId() + " : " + attachment.getAttachmentName()
                + " execute on executor3"
            );
            fileItemHolder.onSetValues(attachment, defaultPosition);
          }
        }

      }
    }

    /**
     * Performs the same three refreshes as the task, but as a plain Runnable that posts the rebind
     * back to the main thread itself.
     */
    private static class AttachmentRefreshRunnable implements Runnable {

      Attachment attachment;
      WeakReference<FileItemHolder> weakReference;

      public AttachmentRefreshRunnable(Attachment attachment, FileItemHolder fileItemHolder) {
        this.attachment = attachment;
        this.weakReference = new WeakReference<>(fileItemHolder);
      }

      @Override public void run() {
        try {
          if (attachment.getMessage() != null) {
            DBHelper.refresh(attachment.getMessage());
          }
          if (attachment.getMessage().getConversation() != null) {
            DBHelper.refresh(attachment.getMessage().getConversation());
          }
          if (attachment.getContact() != null) {
            DBHelper.refresh(attachment.getContact());
          }
          final FileItemHolder fileItemHolder = weakReference.get();
          if (fileItemHolder != null) {
            // Posting through the row's view runs onSetValues on the main thread, which is
            // required for touching its views.
            fileItemHolder.mIconImageView.post(new Runnable() {
              @Override public void run() {
                fileItemHolder.onSetValues(attachment, defaultPosition);
              }
            });
          }
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private void showNoFilesLayout(boolean show) {
    if (show) {
      mEmptyFileLayout.setVisibility(View.VISIBLE);
    } else {
      mEmptyFileLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Expects the row to be a LinearLayout whose second child is a LinearLayout starting with a
   * ChatView; any other shape throws inside the try and is only logged.
   */
  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    try {
      LinearLayout  mf = (LinearLayout) view;
      LinearLayout layout = (LinearLayout) mf.getChildAt(1);
      ChatView cView = (ChatView) layout.getChildAt(0);
      cView.performViewAction();

    } catch (Exception e) {
      e.printStackTrace();
      LogUtils.crashlyticsLog("AllFilesAttachmentActivity", "Error opening attachment");
      LogUtils.crashlyticsLog(e);
    }
  }

  /**
   * Turns each cursor row into an Attachment through the ORMLite DAO and hands it to the row's
   * FileItemHolder.
   */
  private static class AttachmentAdapter extends CursorAdapter {
    private Dao<Attachment, ?> attachmentDao;

    public AttachmentAdapter(Context context, Cursor c) {
      super(context, c);
      initialize();
    }

    public AttachmentAdapter(Context context, Cursor c, boolean autoRequery) {
      super(context, c, autoRequery);
      initialize();
    }

    public AttachmentAdapter(Context context, Cursor c, int flags) {
      super(context, c, flags);
      initialize();
    }

    /**
     * Fetched once per adapter; a SQLException is only printed, and the DAO stays null.
     */
    private void initialize() {
      try {
        attachmentDao = DBHelper.getDao(Attachment.class);

      } catch (SQLException e) {
        e.printStackTrace();
      }
    }

    /**
     * The superclass runs the FilterQueryProvider set in onCreate, so this returns the LIKE query
     * cursor or the full-list cursor.
     */
    @Override public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
      Cursor aCursor = super.runQueryOnBackgroundThread(constraint);
      return aCursor;
    }

    @Override public void changeCursor(Cursor cursor) {
      super.changeCursor(cursor);
    }

    @Override public Cursor swapCursor(Cursor newCursor) {
      return super.swapCursor(newCursor);
    }

    /**
     * The holder is made once per inflated view and kept in its tag, so a recycled view reuses the
     * same holder, executor and click listener.
     */
    @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
      View newView = LayoutInflater.from(context).inflate(R.layout.all_files_list_item, parent, false);
      FileItemHolder fileItemHolder = new FileItemHolder(newView);
      newView.setTag(fileItemHolder);
      return newView;
    }

    @Override public void bindView(View view, Context context, Cursor cursor) {
      Object tag = view.getTag();
      if (tag instanceof FileItemHolder) {
        FileItemHolder fileItemHolder = (FileItemHolder) tag;
        try {
          // Maps the current cursor row by column name, which the select * in the queries
          // supplies, and the null position starts the first binding pass.
          Attachment attachment = attachmentDao.mapSelectStarRow(new AndroidDatabaseResults(cursor, null));
          fileItemHolder.onSetValues(attachment, null);
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }

    }
  }
}
