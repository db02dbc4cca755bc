/*
 * Sends a chat message to recipients through the REST API and exposes the outcome as a Bolts task.
 * Callers can chain work on its completion instead of handling Retrofit callbacks.
 */
package com.alrerel.android.controllers;

import bolts.Task;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.RestApi;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.request.model.AlienUserMessageRequest;
import com.alrerel.android.utils.Ui;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class MessageController extends AbstractBaseController {

  private static MessageController sInstance;
  private RestApi mApi;
  private EventBus mBus;

  public static MessageController getInstance() {
    if (sInstance == null) {
      sInstance = new MessageController(AlrerelApp.getApi(), EventBus.getDefault());
    }
    return sInstance;
  }

  private MessageController(RestApi api, EventBus bus) {
    this.mApi = api;
    this.mBus = bus;
  }

  @Override protected EventBus getBus() {
    return null;
  }

  public Task<Void> sendMessageToAlienUsers(ChatMessage message, Conversation conv,
      ModelMessage model) {
    // The completion source is finished from the Retrofit callback, so the returned task stays
    // pending until one of the two callback methods runs.
    final Task<Void>.TaskCompletionSource task = Task.create();
    AlienUserMessageRequest req =
        AlienUserMessageRequest.create(message.getContent(), conv, model);
    // The message's sent state is updated with the value 1 before the request goes out, so it is
    // set whether or not the send later succeeds.
    ConversationManager.getInstance().updateMessageSent(message, 1);
    Timber.d("Sending message >>> to Alien Users");
    Timber.d("Message Payload >>> %s", new Gson().toJson(req));
    mApi.sendMessage(req, new Callback<Response>() {
      // A Retrofit Response as the body type hands the raw reply over without converting it.
      @Override public void success(Response successResponse, Response response) {
        task.setResult(null);
        Ui.sendBroadcast(AlrerelApp.getContext(), IntentFactory.messageSent());
      }

      @Override public void failure(RetrofitError error) {
        // Failure hands the Retrofit error to the task and sends no messageSent broadcast, so only
        // successful sends notify listeners.
        task.setError(error);

      }
    });
    return task.getTask();
  }
}
