/*
 * Runs conversation device initialization as a PaginatedSync. perform fetches the raw init
 * response, copies its body into a private file and asks ConversationManager for a
 * ConversationDeviceInitResponse. It then deletes the file, marks all messages unsynced and
 * returns that result. onBeforeStart broadcasts the start. onPageProcessed saves each
 * DeviceInitializationResponse page, updates sync stats and posts a progress event.
 * mNotifyOnPageComplete decides whether the conversation-updated and unread-count broadcasts go
 * out after every page or once in onComplete.
 */
package com.alrerel.android.conversations;

import android.content.Context;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.common.PaginatedSync;
import com.alrerel.android.events.ConversationSyncProgressEvent;
import com.alrerel.android.response.model.ConversationDeviceInitResponse;
import com.alrerel.android.response.model.DeviceInitializationResponse;
import com.alrerel.android.response.model.PaginatedResponse;
import com.alrerel.android.stats.StatsManager;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Ui;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;

import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class ConversationSyncTask extends PaginatedSync {
    /**
     * True sends the update broadcasts after each page, false sends them once when the sync
     * completes.
     */
    private boolean mNotifyOnPageComplete;

    public ConversationSyncTask(boolean notifyOnPageComplete) {

        mNotifyOnPageComplete = notifyOnPageComplete;
    }

    @Override
    public <T extends PaginatedResponse> T perform(int page, int perPage) throws RetrofitError {
    	// Taken as a raw Response so the body can be streamed to a file instead of being parsed
    	// here.
    	Response response = AlrerelApp.getApi().newDeviceInitialization(page, perPage);

    	String FILENAME = "response.txt";
    	FileOutputStream fos = null;
    	try {
			// MODE_PRIVATE replaces any earlier file of the same name.
			fos = AlrerelApp.getContext().openFileOutput(FILENAME,
			      Context.MODE_PRIVATE);
    		// Body bytes are decoded to chars and later re-encoded with the default charset when
    		// written.
    		BufferedReader br = new BufferedReader(new InputStreamReader(response.getBody().in()));
			char[] data = new char[1024];
			int size;						
			while ((size = br.read(data)) != -1) {
				// A short read writes only its first size chars, so leftovers from an earlier
				// 1024-char read are not repeated; a final read of 300 chars writes 300.
				if (size == data.length) 
					fos.write(new String(data).getBytes());
				else
					if (size > 0) fos.write(new String(data, 0, size).getBytes());
			}
			fos.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		if (fos != null) {
    			try {
    				fos.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}

        // Must run after the file is written and before it is deleted below.
        ConversationDeviceInitResponse conversationDeviceInitResponse = ConversationManager.getInstance()
                .newDeviceInitialization();

        AlrerelApp.getContext().deleteFile(FILENAME);
        try {
            //Finally mark all messages as unsynced.
            ConversationManager.getInstance().setAllMessagesUnsynced();
        } catch (SQLException e) {
            Timber.e(e, "Error saving conversation data");
            LogUtils.crashlyticsLog(getClass().getName(), "Problem getting conversation history");
            LogUtils.crashlyticsLog(e);
        }

        // Unchecked cast, so the caller's T has to accept a ConversationDeviceInitResponse.
        return (T) conversationDeviceInitResponse;
    }

    @Override
    public void onBeforeStart(int perPage) {
        Ui.sendBroadcast(getContext(), IntentFactory.conversationSyncStarted());
    }

    @Override
    public void onPageProcessed(PaginatedResponse response) {
        // Pages of any other type are ignored entirely, including the per-page broadcasts.
        if (response instanceof DeviceInitializationResponse) {
            DeviceInitializationResponse data = (DeviceInitializationResponse) response;
            // The target total is recorded before saving, so it is set even if the save below
            // fails.
            StatsManager.getInstance().updateSyncStats("conversations_to_sync", data.getTotalEntries());
            try {
                int processed = ConversationManager.getInstance().deviceInitialization(data);

                // mark all messages as unsynced.
                ConversationManager.getInstance().setAllMessagesUnsynced();

                StatsManager.getInstance().updateSyncStats("conversations_synced", processed);
                EventBus.getDefault().post(
                        new ConversationSyncProgressEvent(data.getEntries().size(), data.getTotalEntries()));
            } catch (Throwable e) {
                Timber.e(e, "Error saving conversation data");
                LogUtils.crashlyticsLog(getClass().getName(), "Problem getting conversation history");
                LogUtils.crashlyticsLog(e);
            }
            if (mNotifyOnPageComplete) {
                fireIntents();
            }

        }
    }

    @Override
    public void onComplete(int page, int total) {
        if (!mNotifyOnPageComplete) {
            fireIntents();
        }
        // Sent on completion whatever the notify flag says.
        Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.contactSynced());
    }

    private void fireIntents() {
        Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.conversationUpdated());
        Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.unreadCountChanged());
    }


}
