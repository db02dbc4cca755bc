/*
 * Shows a web-based form inside a WebView in one of two modes. With no attachment UUID it opens a
 * form chooser for composing a new form; with one it shows an existing form response. onCreate
 * reads the launching intent and any deep link, builds authenticated URLs and loads them with auth
 * headers. The page then calls back through the methods exposed to JavaScript as "Alrerel" to
 * report hash changes, dirty state and submitted payloads. Attachments requested by custom-scheme
 * links come from the multipicker library or a location activity and are pushed into the page
 * through javascript: URLs. Back, Up and close all route through the shared flags newFormMode,
 * imgMode, formName and deeplinkData, which the JavaScript callbacks keep updating.
 */
package com.alrerel.android.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.alrerel.android.AuthTokenManager;
import com.alrerel.android.AlrerelApp;
import com.alrerel.android.BuildConfig;
import com.alrerel.android.Installation;
import com.alrerel.android.R;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.model.Place;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.utils.BitmapHelper;
import com.alrerel.android.utils.FileUtils;
import com.alrerel.android.utils.ImageUtils;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.MultiPickerUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.common.collect.Maps;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.FilePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * The activity is its own touch listener and its own picker callback, so picker results arrive in
 * onImagesChosen, onFilesChosen and onError on this instance.
 */
public class FormActivity extends AbstractBaseActivity implements View.OnTouchListener, ImagePickerCallback, FilePickerCallback {
    private static final String TAG = FormActivity.class.getSimpleName();
    /**
     * The picker fields let onActivityResult submit to the same picker that started the pick.
     * After the activity is recreated they are null, and onActivityResult rebuilds them.
     */
    private ImagePicker imagePicker;
    private CameraImagePicker cameraImagePicker;
    private FilePicker filePicker;
    private static final String BASE_URL_PROD = "app.formhost.example/s";
    private static final String BASE_URL_STAGING = "test.formhost.example/s";
    WebView mWebView;
    /**
     * These headers go only with the initial loadUrl calls in render and renderForm. onCreate
     * fills them before either method runs.
     */
    Map<String, String> mHeaders = Maps.newHashMap();

    private Handler handler;
    /**
     * tryFinish sets this just before promptOrFinish runs. True means Up: return to the form menu
     * or the previous page. False means close: finish the activity.
     */
    private boolean goBack;
    /**
     * Holds the title of the form on screen, set from the deep link or by onHashChanged. Null
     * means the page is at the form menu, so Back in new-form mode finishes at once instead of
     * going through tryFinish.
     */
    private String formName;
    private View mProgressBar;
    private View errorView;
    /**
     * True when no attachment UUID was passed (composing a new form); false when previewing a
     * response. It picks the cache mode in configureWebView and the navigation branch used by
     * Back, Up and close.
     */
    private boolean newFormMode;

    private String elementId;
    /**
     * Shown while a picked image is being processed; onImagesChosen or onError dismisses it.
     */
    private ProgressDialog pDialog;
    /**
     * Request code for LocationAttachmentActivity. onActivityResult checks it separately from the
     * picker library's own codes.
     */
    private static final int REQUEST_CODE_ATTACHMENT = 1019;
    public static final String EXTRA_CONV_ID = "extra_conv_id";
    public static final String EXTRA_ATTACHMENT_NAME = "extra_attachment_name";
    public static final String EXTRA_ATTACHMENT_UUID = "extra_attachment_uuid";
    public static final String EXTRA_FORM_NAME = "form_name";
    public static final String EXTRA_FORM_ID = "form_id";
    public static final String EXTRA_RECEIVER_ID = "extra_receiver_layer_id";
    /**
     * Data URI of the launching intent. When non-null, Back and Up skip WebView history and finish
     * the activity, and promptOrFinish never sends the page back to its menu.
     */
    private Uri deeplinkData;
    /**
     * True while the page shows an image viewer, signalled by a "form-response-img:" hash. The
     * next Back, Up or close closes the viewer instead of navigating.
     */
    private boolean imgMode;
    /**
     * Conversation the submitted form should go to. It comes from the deep link and can be
     * replaced by a matching conversation from the payload's target; it is forwarded to
     * ShareTabActivity.
     */
    private String deeplinkConvUUID;

    /**
     * Static, and each onCreate reassigns it to a seconds-based name. For example,
     * currentTimeMillis 1234567890123 gives "1234567890_payload.txt". bufferedSubmit and
     * submitBackup write to whatever name is current when they run.
     */
    public static String PAYLOAD_FILE_NAME = "payload.txt";

    private int chooserType = -1;
    /**
     * Output path returned by the camera picker when it starts. It is saved across recreation so a
     * rebuilt CameraImagePicker can be reinitialized with it and find the captured image.
     */
    private String chooserPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_forms);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        handler = new Handler();

        mWebView = (WebView) findViewById(R.id.webView);
        mProgressBar = findViewById(android.R.id.progress);
        errorView = findViewById(R.id.smart_view_error);

        // The token and installation id are read once here for the headers; the URL builders read
        // them again and also add them as query parameters.
        mHeaders.put("Access-Token", AuthTokenManager.getInstance(this).get());
        mHeaders.put("DEVICE-ID", Installation.id(this));

        deeplinkData = getIntent().getData();

        PAYLOAD_FILE_NAME = (System.currentTimeMillis() / 1000) + "_payload.txt";

        String formID = null;
        if (deeplinkData != null) {
            // The last path segment of the deep link is the form id. render passes it to
            // getFormsBaseURL, where a non-null value adds message=true and formid.
            formID = deeplinkData.getLastPathSegment();
            formName = deeplinkData.getQueryParameter(EXTRA_FORM_NAME);
            String convUUID = deeplinkData.getQueryParameter("conversation_uuid");
            // The "{self}" placeholder maps to the conversation currently open in
            // ChatViewFragment. A missing or empty UUID leaves deeplinkConvUUID null.
            if ("{self}".equals(convUUID)) {
                convUUID = ChatViewFragment.currentConvUUID;
            }

            if (!TextUtils.isEmpty(convUUID)) {
                deeplinkConvUUID = convUUID;
            }
        }

        // An attachment UUID selects preview mode; otherwise new-form mode applies. newFormMode
        // must be set before configureWebView, because that method reads it to choose the cache
        // mode.
        if (getIntent().getStringExtra(EXTRA_ATTACHMENT_UUID) != null) {
            configureWebView();
            renderForm(getIntent().getStringExtra(EXTRA_ATTACHMENT_UUID));
            setTitle(getIntent().getStringExtra(EXTRA_ATTACHMENT_NAME));
        } else {
            newFormMode = true;
            configureWebView();
            render(formID);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.form_menu, menu);
        // The loop finds the close item so only its icon is tinted.
        int menuItemCount = menu.size();
        for (int i = 0; i < menuItemCount; i++) {
            MenuItem item = menu.getItem(i);
            if (item != null && item.getItemId() == R.id.action_close) {
                Drawable icon = item.getIcon();
                if (icon != null) {
                    // mutate() gives this icon its own drawable state, so tinting it white does
                    // not change other uses of the same drawable resource.
                    icon.mutate();
                    icon.setColorFilter(getResources().getColor(R.color.white_card_color), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // In preview mode Up behaves exactly like onBackPressed. The first step closes an
                // open image viewer, the next walks WebView history unless a deep link launched
                // the screen, and the last finishes the activity.
                if (!newFormMode) {
                    if (imgMode) {
                        handler.postDelayed(new Runnable() {
                            @SuppressLint("SetJavaScriptEnabled")
                            @Override
                            public void run() {
                                // After 100 ms the page's closeImageViewer runs and the title goes
                                // back to the attachment name. imgMode is cleared at once, below,
                                // rather than inside this task.
                                mWebView.loadUrl("javascript:window.closeImageViewer()");
                                setTitle(getIntent().getStringExtra(EXTRA_ATTACHMENT_NAME));
                            }
                        }, 100);
                        imgMode = false;
                    } else if (mWebView.canGoBack() && deeplinkData == null) {
                        mWebView.goBack();
                    } else {
                        finish();
                    }
                } else {
                    // In new-form mode Up finishes straight from the menu (formName null).
                    // Otherwise it calls tryFinish(true), which returns the page to its form menu.
                    if (formName == null) {
                        finish();
                    } else {
                        tryFinish(true);
                    }
                }
                break;
            case R.id.action_close:
                if (!newFormMode) {
                    if (imgMode) {
                        handler.postDelayed(new Runnable() {
                            @SuppressLint("SetJavaScriptEnabled")
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript:window.closeImageViewer()");
                                setTitle(getIntent().getStringExtra(EXTRA_ATTACHMENT_NAME));
                            }
                        }, 100);
                        imgMode = false;
                    } else if (mWebView.canGoBack() && deeplinkData == null) {
                        mWebView.goBack();
                    } else {
                        finish();
                    }
                } else {
                    // newFormMode is already true in this branch, so only formName decides. Null
                    // finishes at once; otherwise tryFinish(false) leads promptOrFinish to finish
                    // the activity.
                    if (newFormMode && formName != null) {
                        tryFinish(false);
                    } else {
                        finish();
                    }
                }
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    @JavascriptInterface
    public void bufferedSubmit(String payload, boolean first, boolean last) {
        if (first) {
            AlrerelApp.getContext().deleteFile(PAYLOAD_FILE_NAME);
        }
        FileUtils.writeToFile(PAYLOAD_FILE_NAME, payload);

        if (last) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        StringBuilder payloadBuffer = new StringBuilder();
                        // The whole file is read back before parsing, because the JSON is only
                        // complete once all pieces are stored.
                        BufferedReader br = new BufferedReader(new InputStreamReader(AlrerelApp.getContext().openFileInput(PAYLOAD_FILE_NAME)));
                        String nextLine;

                        // readLine drops line terminators, so the pieces are joined without
                        // separators before JSON parsing.
                        while ((nextLine = br.readLine()) != null) {
                            payloadBuffer.append(nextLine);
                        }
                        br.close();

                        String payload = payloadBuffer.toString();
                        JSONObject json = new JSONObject(payload);
                        // A "target" with a layer_id picks the destination. If no conversation has
                        // that layer id but a contact does, a chat with that contact opens
                        // carrying the share intent, and the activity ends here. If a conversation
                        // exists, its UUID replaces deeplinkConvUUID.
                        if (json.has("target")) {
                            JSONObject targetObject = json.getJSONObject("target");
                            String layerId = targetObject.getString("layer_id");
                            Conversation conversation = ConversationManager.getInstance().getConversationByLayerIdAndSecret(layerId, false);
                            if (conversation == null) {
                                AlrerelContact contact = ContactsManager.getInstance().getContactByLayerId(layerId);
                                if (contact != null) {
                                    Intent shareIntent = new Intent(FormActivity.this, ShareTabActivity.class);
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.setType("newform");
                                    shareIntent.putExtra("form_title", formName);
                                    if (deeplinkConvUUID != null) {
                                        shareIntent.putExtra("conversation_uuid", deeplinkConvUUID);
                                    }

                                    ChatActivity.open(FormActivity.this, contact.getUuid(), contact, false, null, shareIntent);
                                    FormActivity.this.finish();
                                    return;
                                }
                            } else {
                                deeplinkConvUUID = conversation.getUuid();
                            }
                        }
                    } catch (Exception e) {
                        // A read or parse failure falls through to the default routing below, so
                        // the activity still moves on.
                        e.printStackTrace();
                    }

                    // Without EXTRA_CONV_ID the form goes to ShareTabActivity to pick a recipient.
                    // With it, the caller gets RESULT_OK carrying the form title and that id as
                    // "serveruuid". Neither intent carries the payload text itself; it stays in
                    // the file named by PAYLOAD_FILE_NAME.
                    if (TextUtils.isEmpty(FormActivity.this.getIntent().getStringExtra(EXTRA_CONV_ID))) {
                        Intent sendIntent = new Intent(FormActivity.this, ShareTabActivity.class);
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("newform");
                        sendIntent.putExtra("form_title", formName);
                        if (deeplinkConvUUID != null) {
                            sendIntent.putExtra("conversation_uuid", deeplinkConvUUID);
                        }
                        FormActivity.this.startActivity(sendIntent);
                    } else {
                        Intent result = new Intent();
                        result.putExtra("form_title", formName);
                        result.putExtra("serveruuid", FormActivity.this.getIntent().getStringExtra(EXTRA_CONV_ID));
                        FormActivity.this.setResult(RESULT_OK, result);
                    }
                    FormActivity.this.finish();
                }
            });
        }
    }

    @JavascriptInterface
    public void submitBackup(final String payload) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The payload is stored under the current file name before routing, as in
                // bufferedSubmit.
                FileUtils.writeToFile(PAYLOAD_FILE_NAME, payload);

                try {
                    JSONObject json = new JSONObject(payload);
                    if (json.has("target")) {
                        JSONObject targetObject = json.getJSONObject("target");
                        String layerId = targetObject.getString("layer_id");
                        Conversation conversation = ConversationManager.getInstance().getConversationByLayerIdAndSecret(layerId, false);
                        if (conversation == null) {
                            AlrerelContact contact = ContactsManager.getInstance().getContactByLayerId(layerId);
                            if (contact != null) {
                                Intent shareIntent = new Intent(FormActivity.this, ShareTabActivity.class);
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("newform");
                                shareIntent.putExtra("form_title", formName);
                                if (deeplinkConvUUID != null) {
                                    shareIntent.putExtra("conversation_uuid", deeplinkConvUUID);
                                }

                                ChatActivity.open(FormActivity.this, contact.getUuid(), contact, false, null, shareIntent);
                                FormActivity.this.finish();
                                return;
                            }
                        } else {
                            // An existing conversation for the target takes priority over the
                            // deep-link conversation for the share intent below.
                            deeplinkConvUUID = conversation.getUuid();
                        }
                    }

                    if (TextUtils.isEmpty(FormActivity.this.getIntent().getStringExtra(EXTRA_CONV_ID))) {
                        Intent sendIntent = new Intent(FormActivity.this, ShareTabActivity.class);
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("newform");
                        sendIntent.putExtra("form_title", formName);
                        if (deeplinkConvUUID != null) {
                            sendIntent.putExtra("conversation_uuid", deeplinkConvUUID);
                        }
                        FormActivity.this.startActivity(sendIntent);
                    } else {
                        Intent result = new Intent();
                        result.putExtra("form_title", formName);
                        result.putExtra("serveruuid", FormActivity.this.getIntent().getStringExtra(EXTRA_CONV_ID));
                        FormActivity.this.setResult(RESULT_OK, result);
                    }
                    FormActivity.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Passes "false" as the dirty flag, so this path never shows the confirmation dialog. The
     * dialog appears only when the page calls promptOrFinish with "true" itself.
     */
    public void tryFinish(boolean goBack) {
        this.goBack = goBack;
        promptOrFinish("false");
    }

    @JavascriptInterface
    public void promptOrFinish(final String isFormDirty) {
        handler.postDelayed(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void run() {
                if ("true".equals(isFormDirty)) {
                    final View view = getLayoutInflater().inflate(R.layout.confirm_dialog, null, false);
                    ((TextView) view.findViewById(R.id.confirm_text)).setText("Are you sure you want to cancel? All your form changes will be lost.");
                    new AlertDialog.Builder(FormActivity.this)
                            .setTitle("Please Confirm")
                            .setView(view)
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                // Choosing No only dismisses the dialog; form state and flags are
                                // unchanged.
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (goBack && deeplinkData == null) {
                                        if (newFormMode || !mWebView.canGoBack()) {
                                            handler.postDelayed(new Runnable() {
                                                @SuppressLint("SetJavaScriptEnabled")
                                                @Override
                                                public void run() {
                                                    mWebView.loadUrl("javascript:window.goToMenu()");
                                                }
                                            }, 150);
                                            // formName is cleared at once, before the delayed
                                            // goToMenu call, so the next Back sees the menu state
                                            // and finishes instead of calling tryFinish again.
                                            formName = null;
                                            setTitle(R.string.attach_form_label);
                                        } else {
                                            mWebView.goBack();
                                        }
                                    } else {
                                        FormActivity.this.finish();
                                    }
                                }
                            })
                            .create()
                            .show();
                } else {
                    if (goBack && deeplinkData == null) {
                        // This mirrors the Yes branch above so both paths leave the same state.
                        if (newFormMode || !mWebView.canGoBack()) {
                            handler.postDelayed(new Runnable() {
                                @SuppressLint("SetJavaScriptEnabled")
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript:window.goToMenu()");
                                }
                            }, 150);
                            formName = null;
                            setTitle(R.string.attach_form_label);
                        } else {
                            mWebView.goBack();
                        }
                    } else {
                        FormActivity.this.finish();
                    }
                }
            }
        }, 100);
    }

    @Override
    public void onBackPressed() {
        if (!newFormMode) {
            if (imgMode) {
                handler.postDelayed(new Runnable() {
                    @SuppressLint("SetJavaScriptEnabled")
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:window.closeImageViewer()");
                        setTitle(getIntent().getStringExtra(EXTRA_ATTACHMENT_NAME));
                    }
                }, 100);
                // imgMode is cleared before the delayed script runs, so a second Back within 100
                // ms already takes the history or finish path.
                imgMode = false;
            } else if (mWebView.canGoBack() && deeplinkData == null) {
                mWebView.goBack();
            } else {
                finish();
            }
        } else {
            if (formName == null) {
                finish();
            } else {
                tryFinish(true);
            }
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void configureWebView() {
        mWebView.setHorizontalScrollbarOverlay(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setVerticalScrollbarOverlay(false);

        mWebView.getSettings().setJavaScriptEnabled(true);
        // The app cache is limited to 5 MB (5 * 1024 * 1024 bytes) and stored in the app's cache
        // directory.
        mWebView.getSettings().setAppCacheMaxSize( 5 * 1024 * 1024 ); // 5MB
        mWebView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        mWebView.getSettings().setAllowFileAccess( true );
        mWebView.getSettings().setAppCacheEnabled( true );
        mWebView.getSettings().setJavaScriptEnabled( true );
        // By default content always comes from the network.
        mWebView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
        mWebView.getSettings().setDomStorageEnabled(true);
        // Previews, and any load made while offline, switch to LOAD_CACHE_ELSE_NETWORK so cached
        // copies are used when present.
        if (!newFormMode || !Utils.isNetworkAvailable(AlrerelApp.getContext())) {
            mWebView.getSettings().setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK );
        }
        mWebView.getSettings().setDisplayZoomControls(false);
        // Hardware layers are used from KitKat (API 19) on, and software layers on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        // onTouch always returns false, so touches still reach the WebView's own handling.
        mWebView.setOnTouchListener(this);
        mWebView.getSettings().setGeolocationEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                Timber.d("Origin: %s", origin);
                // Geolocation is granted and remembered (retain true) only for origins whose host
                // is the form domain or one of its subdomains. For other origins the callback is
                // never invoked.
                if (isFormHostOrigin(origin)) {
                    callback.invoke(origin, true, true);
                }
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                sendEvent("onReceivedError", errorCode, String.valueOf(description));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        errorView.setVisibility(View.VISIBLE);
                    }
                }, 100);
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                super.onReceivedError(view, req, rerr);
                Timber.d("onReceivedError: %s", rerr.getDescription());
                sendEvent("onReceivedError M", rerr.getErrorCode(), String.valueOf(rerr.getDescription()));
                // Sub-resource failures are only reported. The error view appears only when the
                // main page itself fails.
                if (!req.isForMainFrame()) {
                    return;
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        errorView.setVisibility(View.VISIBLE);
                    }
                }, 100);
            }

            @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // HTTP error statuses are only logged; the page stays as loaded and the error view
                // is not shown.
                sendEvent("onReceivedHttpError L", errorResponse.getStatusCode(), String.valueOf(errorResponse.getReasonPhrase()));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress view is hidden 150 ms after any page finishes loading, including
                // pages that failed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 150);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (url.startsWith("mailto")) {
                    startEmail(url);
                } else if (uri.getScheme().equalsIgnoreCase("alrerel")) {
                    LogUtils.crashlyticsLog(getClass().getName(), "Alrerel Scheme: " + url);
                    LogUtils.crashlyticsLog(getClass().getName(), "Host: " + uri.getHost());
                    LogUtils.crashlyticsLog(getClass().getName(), "Path: " + uri.getPath());
                    LogUtils.crashlyticsLog(getClass().getName(), "Last Path: " + uri.getLastPathSegment());
                    if (uri.getHost().equalsIgnoreCase("attach")) {
                        elementId = uri.getQueryParameter("id");
                        if (uri.getLastPathSegment().equalsIgnoreCase("file")) {
                            if (uri.getQueryParameter("type") != null && !uri.getQueryParameter("type").equalsIgnoreCase("image")) {
                                pickFile("file/*");
                            } else {
                                pickFile("image/*");
                            }
                        }
                        if (uri.getLastPathSegment().equalsIgnoreCase("location")) {
                            String lat = uri.getQueryParameter("lat");
                            String lng = uri.getQueryParameter("long");
                            pickLocation(lat, lng);
                        }
                    } else if (uri.getHost().equalsIgnoreCase("forms")) {
                        // The stored preference is read back by getFormsBaseURL, which then sends
                        // form_info=closed on later loads.
                        if (uri.getLastPathSegment().equalsIgnoreCase("info_close")) {
                            PrefHelper.setFormInfoDialogVisibility(false);
                        }
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        LogUtils.crashlyticsLog(e);
                    }
                }
                return true;
            }
        });

        // Exposes this activity's @JavascriptInterface methods to page scripts as window.Alrerel.
        mWebView.addJavascriptInterface(this, "Alrerel");
    }

    /**
     * Accepts only the exact domain or a subdomain, compared without case. A host like
     * "myformhost.example" fails both checks, because it neither equals the domain nor ends with a
     * dot followed by it. A null origin, or one with no parsable host, returns false.
     */
    private static boolean isFormHostOrigin(String origin) {
        if (origin == null) {
            return false;
        }
        String host = Uri.parse(origin).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return host.equals("formhost.example") || host.endsWith(".formhost.example");
    }

    protected void sendEvent(String eventType, int error, String description) {
        // Reports load failures as an Answers custom event named FormLoadingError. Debug builds
        // still build the event but do not send it.
        CustomEvent event = new CustomEvent("FormLoadingError");
        event.putCustomAttribute("event_type", eventType);
        event.putCustomAttribute("error_code", error);
        event.putCustomAttribute("error_description", description);
        if (!BuildConfig.BUILD_TYPE.equals("debug")) {
            Answers.getInstance().logCustom(event);
        }
    }

    private void pickLocation(String lat, String lng) {
        // The previous coordinates are forwarded only when both are present. The result returns to
        // onActivityResult under REQUEST_CODE_ATTACHMENT as a serialized Place.
        Intent intent = new Intent(this, LocationAttachmentActivity.class);
        if (lat != null && lng != null) {
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
        }
        startActivityForResult(intent, REQUEST_CODE_ATTACHMENT);
    }


    private void pickFile(String type) {
        // On devices whose manufacturer name contains the checked string, the gallery picker opens
        // directly. Elsewhere a dialog lists image_attach_options, where index 0 launches the
        // camera and index 1 the gallery.
        if (type.equals("image/*")) {
            if (Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
                imagePicker = MultiPickerUtils.getImagePicker(this, FormActivity.this);
                imagePicker.shouldGenerateThumbnails(true);
                imagePicker.pickImage();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(FormActivity.this);
                builder.setItems(R.array.image_attach_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 1) {
                            imagePicker = MultiPickerUtils.getImagePicker(FormActivity.this, FormActivity.this);
                            imagePicker.shouldGenerateThumbnails(true);
                            imagePicker.pickImage();
                        } else if (which == 0) {
                            cameraImagePicker = MultiPickerUtils.getCameraImagePicker(FormActivity.this, FormActivity.this);
                            cameraImagePicker.shouldGenerateThumbnails(true);
                            // The camera picker returns the path it will write to. It is kept so
                            // onActivityResult can reinitialize a rebuilt picker after recreation.
                            chooserPath = cameraImagePicker.pickImage();
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else if (type.equals("file/*")) {
            // This picker is held in a local variable, not in filePicker, so onActivityResult
            // builds its own FilePicker the first time it handles PICK_FILE.
            FilePicker picker = MultiPickerUtils.getFilePicker(this, FormActivity.this);
            picker.pickFile();
        }
    }

    @JavascriptInterface
    public boolean isNetworkAvailable() {
        return Utils.isNetworkAvailable(this);
    }

    @JavascriptInterface
    public void closeWebView() {
        finish();
    }

    @JavascriptInterface
    public void onHashChanged(String newHash) {
        if (newHash != null ) {
            if (newHash.contains("form-response-loadattachment:")) {
                newHash = newHash.replace("form-response-loadattachment:", "");
                if (isFormHostOrigin(newHash)) {
                    // The access token and device id are appended only when the URL's host is the
                    // form domain or a subdomain; other URLs are opened unchanged.
                    newHash = Uri.parse(newHash).buildUpon()
                            .appendQueryParameter("access_token", AuthTokenManager.getInstance(this).get())
                            .appendQueryParameter("device-id", Installation.id(this))
                            .build().toString();
                }

                final String url = newHash;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                }, 150);
            } else {
                if (newHash.contains("form-response-img:")) {
                    imgMode = true;
                    newHash = newHash.replace("form-response-img:", "");
                }
                formName = newHash;
                // Title updates are posted because this method runs on the bridge thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setTitle(formName);
                    }
                }, 150);
            }
        }
    }

    /**
     * Loads the new-form page; the argument is the form id from the deep link, or null for the
     * plain chooser.
     */
    public void render(String convID) {
        mWebView.loadUrl(getFormsBaseURL(convID), mHeaders);
    }

    /**
     * Loads the response preview for an existing attachment.
     */
    public void renderForm(String attachmentUUID) {
        mWebView.loadUrl(getFormPreviewURL(attachmentUUID), mHeaders);
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves the event unconsumed, so the WebView handles scrolling and taps
        // normally.
        return false;
    }

    public String getFormsBaseURL(String formId) {
        AlrerelContact self = ContactsManager.getInstance().getSelf(false);
        Uri.Builder builder = Uri.parse("https://" + BASE_URL_PROD + "/").buildUpon()
                .appendPath("web")
                .appendPath("js")
                .appendPath("application")
                .appendPath("messenger")
                .appendPath("createAttachments")
                .appendPath("templates")
                .appendPath("forms.html")
                .appendQueryParameter("ismobile", "true")
                .appendQueryParameter("access_token", AuthTokenManager.getInstance(this).get())
                .appendQueryParameter("device-id", Installation.id(this))
                .appendQueryParameter("user_id", self.getAlrerelId())
                .appendQueryParameter("layer_id", self.getLayerId())
                .appendQueryParameter("email", self.getEmail())
                .appendQueryParameter("form_info", PrefHelper.getFormInfoDialogVisibility() ? "open" : "closed");

        if (formId != null) {
            builder.appendQueryParameter("message", "true")
                    .appendQueryParameter("formid", formId);
        }

        String receiverID = getIntent().getStringExtra(EXTRA_RECEIVER_ID);
        if (receiverID != null) {
            builder.appendQueryParameter("receiver_id", receiverID);
        }

        // Stripping the scheme leaves BASE_URL_PROD plus a trailing slash, which the page receives
        // as base_url.
        String baseURL = ("https://" + BASE_URL_PROD + "/").replace("https://", "");
        builder.appendQueryParameter("base_url", baseURL);

        return builder.build().toString();
    }

    private String getFormPreviewURL(String attachmentUUID) {
        return Uri.parse("https://" + BASE_URL_PROD + "/").buildUpon()
                .appendPath("form")
                .appendPath("responses")
                .appendPath(attachmentUUID + ".html")
                .appendQueryParameter("access_token", AuthTokenManager.getInstance(this).get())
                .appendQueryParameter("device-id", Installation.id(this))
                .build().toString();
    }

    @Override
    public void onError(String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissAttachingProgress();
                Ui.toast(FormActivity.this, "Failed. Please try again");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Picker.PICK_IMAGE_DEVICE || requestCode == Picker.PICK_IMAGE_CAMERA) {
            if (resultCode == RESULT_OK) {
                if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                    // The picker fields are null when the activity was recreated while another app
                    // was open. A new picker is built, and a new camera picker is reinitialized
                    // with the saved chooserPath so it can locate the captured image.
                    if (imagePicker == null) {
                        imagePicker = MultiPickerUtils.getImagePicker(FormActivity.this, FormActivity.this);
                        imagePicker.shouldGenerateThumbnails(true);
                    }
                    imagePicker.submit(data);
                    // The dialog shown here is dismissed in onImagesChosen or onError. File picks
                    // below show no progress dialog.
                    showAttachingProgress();
                } else if (requestCode == Picker.PICK_IMAGE_CAMERA) {
                    if (cameraImagePicker == null) {
                        cameraImagePicker = MultiPickerUtils.getCameraImagePicker(FormActivity.this, FormActivity.this);
                        cameraImagePicker.reinitialize(chooserPath);
                        cameraImagePicker.shouldGenerateThumbnails(true);
                    }
                    cameraImagePicker.submit(data);
                    showAttachingProgress();
                }
            }
        }

        if (requestCode == Picker.PICK_FILE && resultCode == RESULT_OK) {
            String d = data.getDataString();
            // A result whose data string contains the contacts authority is refused with a toast
            // rather than sent to the file picker.
            if (!d.contains("com.android.contacts")) {
                if (filePicker == null) {
                    filePicker = MultiPickerUtils.getFilePicker(this, FormActivity.this);
                }
                filePicker.submit(data);
            } else {
                Ui.toast(this, "Cannot attach a contact.");
            }
        }

        if (requestCode == REQUEST_CODE_ATTACHMENT && resultCode == RESULT_OK) {
            // Builds {"id": elementId, "description": ..., "lat": ..., "long": ...} and passes it
            // to the page's setLocation. With name "A" and vicinity "B" the description is "A -
            // B". With only a vicinity it starts with " - ", and with neither it is empty.
            if (data.hasExtra("place")) {
                Place place = (Place) data.getSerializableExtra("place");
                LogUtils.d(getClass().getName(), "Got place: " + place.toString());
                try {
                    JSONObject json = new JSONObject();
                    json.put("id", elementId);

                    StringBuilder description = new StringBuilder();
                    if (place.getName() != null && !place.getName().isEmpty()) {
                        description.append(place.getName());
                    }
                    if (place.getVicinity() != null && !place.getVicinity().isEmpty()) {
                        description.append(" - " + place.getVicinity());
                    }
                    json.put("description", description);
                    json.put("lat", place.getGeometry().location.lat);
                    json.put("long", place.getGeometry().location.lng);

                    String jsToCall = "javascript:setLocation(" + json.toString() + ");";
                    LogUtils.d(getClass().getName(), "Attach Location: " + jsToCall);
                    mWebView.loadUrl(jsToCall);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.crashlyticsLog(e);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@Nullable Bundle outState) {
        // Only the camera output path is saved; the picker objects themselves are rebuilt in
        // onActivityResult.
        if (outState != null && chooserPath != null) {
            outState.putString("chooser_path", chooserPath);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // The key is absent unless a camera pick was started before the state was saved.
            if (savedInstanceState.containsKey("chooser_path")) {
                chooserPath = savedInstanceState.getString("chooser_path");
            }
        }
    }

    private void startEmail(String url) {
        // Any failure to start an email app, including no matching handler, ends in a toast
        // instead of a crash.
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(FormActivity.this, "Sorry, no email client found", Toast.LENGTH_LONG).show();
        }
    }

    private void showAttachingProgress() {
        // The dialog cannot be cancelled by the user, so it stays until an image callback or
        // onError dismisses it. Each call creates a new dialog and replaces the pDialog reference.
        pDialog = new ProgressDialog(FormActivity.this);
        pDialog.setTitle(R.string.please_wait);
        pDialog.setMessage(getString(R.string.exporting_file));
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
    }

    private void dismissAttachingProgress() {
        // Safe to call when nothing is showing; the reference is cleared only after a dismiss.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    @Override
    public void onImagesChosen(List<ChosenImage> images) {
        // To update the asset UI.
        try {
            // Only the first chosen image is used, and its small thumbnail is sent rather than the
            // original. An empty list throws, and the catch only logs and dismisses the progress
            // dialog.
            File file = new File(images.get(0).getThumbnailSmallPath());
            String base64File = BitmapHelper.base64EncodedStringFromFile(file , true, getApplicationContext());
            // JSONObject.quote escapes the file name and element id, so quotes in them cannot end
            // the script's string literals. A null elementId becomes the string "null". The MIME
            // type is always sent as image/jpg.
            String jsToCall = "javascript:setFile('" + base64File + "'," + JSONObject.quote(file.getName()) + ",'image/jpg', " + JSONObject.quote(String.valueOf(elementId)) + ")";

            mWebView.loadUrl(jsToCall);
            dismissAttachingProgress();
        } catch (Exception e) {
            LogUtils.crashlyticsLog(e);
            dismissAttachingProgress();
        }
    }

    @Override
    public void onFilesChosen(List<ChosenFile> files) {
        try {
            File file = new File(files.get(0).getOriginalPath());
            String base64File = BitmapHelper.base64EncodedStringFromFile(file, false, getApplicationContext());
            String jsToCall = "javascript:setFile('" + base64File + "'," + JSONObject.quote(file.getName()) + ",'file/*', " + JSONObject.quote(String.valueOf(elementId)) + ")";
            mWebView.loadUrl(jsToCall);
            dismissAttachingProgress();
        } catch (Exception e) {
            LogUtils.crashlyticsLog(e);
            dismissAttachingProgress();
        }
    }

    /**
     * Streams a file to the page in pieces instead of one large string. Each read of up to 1536
     * bytes is base64-encoded separately and sent through setFileChunks, and a final empty chunk
     * with last=true closes the transfer. A read that fills the buffer, 1536 bytes and a multiple
     * of 3, encodes to exactly 2048 characters with no padding, so such chunks join into
     * continuous base64.
     */
    private void base64EncodedStringFromFileNew(File file, boolean compress, Context context, String type) {
        try {
            File imgFile;
            if (compress) {
                // When compressing, the compressed copy is read, but the name sent to the page is
                // still the original file's name.
                String compressedPath = ImageUtils.compressImage(context, file.getAbsolutePath());
                File source = new File(compressedPath);
                imgFile = source;
            } else {
                imgFile = file;
            }

            FileInputStream fin = new FileInputStream(imgFile.getAbsolutePath());
            BufferedInputStream buf = new BufferedInputStream(fin);

            byte[] bytes = new byte[1536];
            long totalBytesRead = 0;
            String chunkedString;
            int bytesRead;
            int times = 0;
            while ((bytesRead = buf.read(bytes)) != -1) {
                totalBytesRead += bytesRead;
                // Encode only the bytes filled by this read
                chunkedString = new String(Base64.encode(bytes, 0, bytesRead, Base64.NO_WRAP));
                setFileChunks(chunkedString, file.getName(), type, elementId, false);
                times++;
            }
            setFileChunks("", file.getName(), type, elementId, true);

            // Logs the bytes read next to the file's length and the chunk count, so a short read
            // shows up as a mismatch.
            LogUtils.crashlyticsLog(TAG, "Read: " + totalBytesRead + " Length: " + imgFile.length() + " Times: " + times);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each chunk is a separate loadUrl call. The chunk and type go inside single quotes as they
     * are, while the name and element id are escaped with JSONObject.quote.
     */
    private void setFileChunks(String chunk, String name, String type, String elementId, boolean last) {
        String jstoCall = "javascript:setFileChunks('" + chunk + "'," + JSONObject.quote(name) + ",'" + type + "', " + JSONObject.quote(String.valueOf(elementId)) + ", " + last + ")";
        mWebView.loadUrl(jstoCall);
        LogUtils.crashlyticsLog(TAG, "Chunk: " + chunk);
    }
}
