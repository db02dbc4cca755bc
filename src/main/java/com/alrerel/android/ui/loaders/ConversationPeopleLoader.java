package com.alrerel.android.ui.loaders;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.persist.db.conversations.NoAdminGroup;
import com.alrerel.android.ui.ConversationPeopleActivity;

import java.sql.SQLException;
import java.util.List;

import timber.log.Timber;

/**
 * Loads the members of one conversation. When loaded from ConversationPeopleActivity and the group
 * has no admin, it also appends a marker entry.
 */
public class ConversationPeopleLoader  extends AsyncTaskLoader<List<Member>> {

  Context mContext;
  AddRemoveMemberReceiver mAddRemoveMemberReceiver;
  String mConversationId;
  private List<Member> mData;



  public ConversationPeopleLoader(Context context,String convId) {
      super(context);
      mContext = context;
      mConversationId = convId;

  }

  @Override
  public List<Member> loadInBackground() {
      ConversationManager cm = ConversationManager.getInstance();
      List<Member> members = cm.getMembersOfConversation(mConversationId, false);

      // The marker is added only for this host activity. Other contexts get the plain member list.
      if (mContext instanceof ConversationPeopleActivity) {
          NoAdminGroup noAdminGroup = null;
          try {
               noAdminGroup = DBHelper.getById(mConversationId, NoAdminGroup.class);
          } catch (SQLException e) {
              e.printStackTrace();
          }
          // Marker entry for groups without an admin
          if(noAdminGroup != null){
              Member noAdminResult = new Member();
              // Long.MIN_VALUE marks this entry as a placeholder rather than a real member. It is
              // always appended last, and consumers must check the id before treating it as a
              // person.
              noAdminResult.setId(Long.MIN_VALUE);
              members.add(noAdminResult);
          }
      }

      return members;
  }

  @Override
  public void deliverResult(List<Member> data) {
      if (isReset()) {
          // An async query came in while the loader is stopped.  We
          // don't need the result.
          releaseResources(data);
      } else {
          List<Member> oldData = mData;
          mData = data;
          if (isStarted()) {
              super.deliverResult(data);
          }
          // onStartLoading redelivers mData itself. Comparing references keeps the list that was
          // just delivered from being released.
          if (oldData != null && oldData != data) {
              releaseResources(oldData);
          }
      }
  }

  @Override
  protected void onStartLoading() {
      if (mData != null) {
          deliverResult(mData);
      }

      if (takeContentChanged() || mData == null) {
          // If the data has changed since the last time it was loaded
          // or is not currently available, start a load.
          forceLoad();
      }

    // Created once and kept until the loader is reset. Its broadcasts only mark the content as
    // changed.
    if (mAddRemoveMemberReceiver == null) {
      mAddRemoveMemberReceiver = new AddRemoveMemberReceiver(this);
    }
  }

  @Override
  protected void onStopLoading() {
      cancelLoad();
  }

  @Override
  protected void onReset() {
      onStopLoading();

      // At this point we can release the resources associated with 'apps'
      // if needed.
      if (mData != null) {
          releaseResources(mData);
          mData = null;
      }

     if (mAddRemoveMemberReceiver != null ) {
          mAddRemoveMemberReceiver.unregister();
          mAddRemoveMemberReceiver = null;
      }
  }

  /**
   * Handles a request to cancel a load.
   */
  @Override
  public void onCanceled(List<Member> data) {
      super.onCanceled(data);

      // At this point we can release the resources associated with 'apps'
      // if needed.
      releaseResources(data);
  }

  /**
   * Helper function to take care of releasing resources associated
   * with an actively loaded data set.
   */
  private void releaseResources(List<Member> data) {
      // For a simple List, there is nothing to do.  For something
      // like a Cursor, we would close it here.
  }

  /**
   * Receives broadcasts of change in Conversation Members
   *
   */
  public class AddRemoveMemberReceiver extends BroadcastReceiver{
       final ConversationPeopleLoader mLoader;

      public AddRemoveMemberReceiver(ConversationPeopleLoader loader) {
          mLoader = loader;
          IntentFilter filter = new IntentFilter();
          filter.addAction("com.alrerel.action.CONVERSATION_MEMBERS_ADDED");
          filter.addAction("com.alrerel.action.CONVERSATION_ADMIN_MEMBER_CHANGED");
          filter.addAction("com.alrerel.action.ACTION_WORK_EMAIL_CHANGED");
          getBroadcastManager().registerReceiver(this, filter);
      }

      private LocalBroadcastManager getBroadcastManager() {
          return  LocalBroadcastManager.getInstance(mLoader.getContext());
      }

      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          Timber.d("Loader action------->"+action);
          // An intent with an empty action is ignored. Any of the three filtered actions triggers
          // a reload.
          if (!TextUtils.isEmpty(action) ) {
              mLoader.onContentChanged();
          }
      }

      private void unregister() {
          getBroadcastManager().unregisterReceiver(this);
      }

  }


}
