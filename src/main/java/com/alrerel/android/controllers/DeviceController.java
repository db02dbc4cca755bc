/*
 * Reports the installed app version code and git tag to the server. On success it records in
 * preferences which version code was last reported.
 */
package com.alrerel.android.controllers;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.RestApi;
import com.alrerel.android.request.model.DeviceInfoRequest;
import com.alrerel.android.utils.PrefHelper;
import com.google.common.base.Optional;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class DeviceController extends AbstractBaseController {

  private static DeviceController sInstance;

  /**
   * Written by updateCurrentVersion and read by the callback when the reply arrives, so the value
   * saved is the one from the most recent call.
   */
  private int versionCode;

  public static DeviceController getInstance() {
    if (sInstance == null) {
      sInstance = new DeviceController(AlrerelApp.getApi(), EventBus.getDefault());
    }
    return sInstance;
  }


  private RestApi mApi;
  private EventBus mBus;
  private Callback<Object> mUpdateVersionCallBack = new Callback<Object>() {
    @Override public void success(Object result, Response response) {
      PrefHelper.setCurrentVersionUpdatedToServer(versionCode);
      Timber.d("DI: Updated version code: %s",versionCode);
    }

    // Only failures that carry an HTTP response are logged, with its reason text. Errors without a
    // response, such as a connection failure, pass silently and nothing is stored.
    @Override public void failure(RetrofitError error) {
      if (error != null && Optional.fromNullable(error.getResponse()).isPresent()) {
        Timber.d("Failed to update current version %s",error.getResponse().getReason());
      }
    }
  };

  private DeviceController(RestApi api, EventBus bus) {
    mApi = api;
    mBus = bus;
  }

  @Override protected EventBus getBus() {
    return mBus;
  }

  public void updateCurrentVersion(int versionCode, String gitTag) {
    this.versionCode = versionCode;
    mApi.updateVersion(DeviceInfoRequest.create(gitTag,versionCode),mUpdateVersionCallBack);
  }
}
