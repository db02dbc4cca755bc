/*
 * Sends conversation setting changes (mute, unmute, pin, unpin) and member removal to the REST
 * API, and handles the replies. Each settings call passes a callback object that keeps the
 * conversation UUID. On success that callback only logs. On failure it applies the opposite change
 * through ConversationManager and broadcasts a conversation-updated intent so screens reload.
 * Member removal instead wraps the request in fireStartEvent and fireEndEvent, deletes the member
 * locally only after a successful reply, and reports the outcome on the bus.
 */
package com.alrerel.android.controllers;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.RestApi;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.events.RemoveMembersErrorEvent;
import com.alrerel.android.events.RemoveMembersSuccessEvent;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.request.model.RemoveMemberRequest;
import com.alrerel.android.response.model.ConversationUnMuteResponse;
import com.alrerel.android.response.model.SuccessResponse;
import com.alrerel.android.utils.Ui;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class ConversationController extends AbstractBaseController {

  private static ConversationController sInstance;

  /**
   * Creates the controller on the first call with the application's API and the default bus. Every
   * later call returns that same object, so all callers share one ConversationManager reference.
   */
  public static ConversationController instance() {
    if (sInstance == null) {
      sInstance = new ConversationController(AlrerelApp.getApi(), EventBus.getDefault());
    }
    return sInstance;
  }


  private RestApi mApi;
  private EventBus mBus;
  private ConversationManager mConManager;

  private ConversationController(RestApi api, EventBus bus) {
    mApi = api;
    mBus = bus;
    mConManager = ConversationManager.getInstance();
  }

  /**
   * Returns the default bus passed in by instance(); the member-removal callbacks post their
   * events through it.
   */
  @Override protected EventBus getBus() {
    return mBus;
  }

  public void changeNotificationSound(String friendlyName) {

  }

  public void muteConversation(String cUuid) {
    mApi.muteConversation(cUuid, "Dummy", new MuteConversationCallback(cUuid));
  }

  public void unMuteConversation(String cUuid) {
    mApi.unMuteConversation(cUuid, "Dummy", new UnMuteConversationCallback(cUuid));
  }

  public void pinConversation(String cUuid) {
    mApi.pinConversation(cUuid, "Dummy", new PinConversationCallback(cUuid));
  }

  public void unPinConversationCallback(String cUuid) {
    mApi.unPinConversation(cUuid, "Dummy", new UnpinConversationCallback(cUuid));
  }

  /**
   * The member is removed from local storage only when the reply is non-null and reports success.
   * A reply that says otherwise posts no event but still calls fireEndEvent, so each
   * fireStartEvent here is paired with exactly one fireEndEvent.
   */
  public void removeMemberFromConversation(String cUuid, AlrerelContact alrerelContact) {
    fireStartEvent();
    mApi.removeMemberToConversation(cUuid, RemoveMemberRequest.removeMember(alrerelContact),
        new Callback<SuccessResponse>() {
          @Override public void success(SuccessResponse successResponse, Response response) {
            if (successResponse != null && successResponse.isSuccess()) {
              mConManager.deleteMembersFromConversation(cUuid, alrerelContact);
              getBus().post(new RemoveMembersSuccessEvent(successResponse, response));
            }
            fireEndEvent();
          }

          // Network and HTTP errors post the Retrofit error on the bus and leave the local member
          // list unchanged.
          @Override public void failure(RetrofitError error) {
            getBus().post(new RemoveMembersErrorEvent(error));
            fireEndEvent();
          }
        });
  }

  /**
   * Keeps the conversation UUID so the failure path knows which conversation to mark unpinned
   * locally.
   */
  private class PinConversationCallback implements Callback<SuccessResponse> {

    private String convUUID;

    public PinConversationCallback(String convUUID) {
      this.convUUID = convUUID;
    }

    @Override public void success(SuccessResponse successResponse, Response response) {
      Timber.d("pinConversation Success : %s", successResponse.isSuccess());
    }

    @Override public void failure(RetrofitError error) {
      mConManager.unPinConversationByUuid(convUUID);
      Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.conversationUpdated());
    }
  }

  /**
   * Keeps the conversation UUID so the failure path knows which conversation to mark pinned
   * locally.
   */
  private class UnpinConversationCallback implements Callback<SuccessResponse> {

    private String convUUID;

    public UnpinConversationCallback(String convUUID) {
      this.convUUID = convUUID;
    }

    @Override public void success(SuccessResponse successResponse, Response response) {
      Timber.d("unpinConversation Success : %s", successResponse.isSuccess());
    }

    @Override public void failure(RetrofitError error) {
      mConManager.pinConversationByUuid(convUUID);
      Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.conversationUpdated());
    }
  }

  /**
   * Keeps the conversation UUID so the failure path knows which conversation to mark unmuted
   * locally.
   */
  private class MuteConversationCallback implements Callback<SuccessResponse> {

    private String convUUID;

    public MuteConversationCallback(String convUUID) {
      this.convUUID = convUUID;
    }

    @Override public void success(SuccessResponse successResponse, Response response) {
      Timber.d("muteConversation Success : %s", successResponse.isSuccess());
    }

    @Override public void failure(RetrofitError error) {
      mConManager.unMuteConversationByUuid(convUUID);
      Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.conversationUpdated());
    }
  }

  /**
   * Unlike the other three callbacks, this one parses the reply as ConversationUnMuteResponse. On
   * failure the conversation is marked muted locally and the update broadcast is sent.
   */
  private class UnMuteConversationCallback implements Callback<ConversationUnMuteResponse> {

    private String convUUID;

    public UnMuteConversationCallback(String convUUID) {
      this.convUUID = convUUID;
    }

    @Override
    public void success(ConversationUnMuteResponse conversationUnMuteResponse, Response response) {
      Timber.d("umMuteConversation Success : %s", conversationUnMuteResponse.isSuccess());
    }

    @Override public void failure(RetrofitError error) {
      mConManager.muteConversationByUuid(convUUID);
      Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.conversationUpdated());
    }
  }
}
