/*
 * Hosts a bot's web channel inside a WebView and bridges it to the app. onCreate builds the
 * channel URL from intent extras plus the access token, sets up cookies, JavaScript, cache mode
 * and geolocation, and installs clients that send http links out to a Custom Tab or an external
 * viewer. File chooser requests from the page are launched with startActivityForResult, and the
 * pending callback is kept in a field until onActivityResult answers it. Between onStart and
 * onStop the service binder is bound, and the conversation's messages are marked seen on both
 * transitions.
 */
package com.alrerel.android.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alrerel.android.R;
import com.alrerel.android.components.ServiceBinder;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;

public class AlrerelEmbedActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progress;
    private String title;
    private final static String TAG = AlrerelEmbedActivity.class.getSimpleName();
    /**
     * Request code used by both file chooser paths; onActivityResult matches it to send the picked
     * files back to the page.
     */
    private final static int FILECHOOSER_RESULT_CODE = 190;
    ServiceBinder mServiceBinder;
    String mConvUuid;
    String layerId;
    /**
     * Pending multi-Uri callback from onShowFileChooser; onActivityResult answers it first and
     * then clears it.
     */
    ValueCallback<Uri[]> filePathCallback;
    /**
     * Single-Uri callback from the legacy openFileChooser hooks, answered only when
     * filePathCallback is null.
     */
    private ValueCallback<Uri> mUploadMessage;

    /**
     * The binder is built for mConvUuid, so this must run after that extra is read; onStart binds
     * it and onStop releases it.
     */
    protected void initServiceBinder() {
        mServiceBinder = new ServiceBinder(AlrerelEmbedActivity.this, mConvUuid);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alrerel_embed);
        progress = (ProgressBar) this.findViewById(R.id.progress);
        webView = (WebView) this.findViewById(R.id.web_view);
        ActionBar actionbar = getSupportActionBar();

        // The extra holds a color resource id, resolved through getResources; -1 means the theme's
        // action bar background is kept.
        int color = getIntent().getIntExtra("color", -1);
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            if(color != -1) {
                actionbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(color)));
            }
        }
        String botUuid = getIntent().getStringExtra("bot_uuid");
        mConvUuid = getIntent().getStringExtra("conv_uuid");
        layerId = getIntent().getStringExtra("layer_id");
        initServiceBinder();

        String botURL = "https://staging-webchannel.vendor.example/web_channels/" + botUuid + "/channel";
        if ("release".equals("release")) {
            botURL = "https://webchannel.vendor.example/web_channels/" + botUuid + "/channel";
        }

        // Parameters are appended in this order: collect_info only when the flag is true,
        // user_info only when present, then mobile=true and the current access token on every
        // load.
        final Uri.Builder builder = Uri.parse(botURL).buildUpon();
        if (getIntent().getBooleanExtra("collect_info", false)) {
            builder.appendQueryParameter("collect_info", "true");
        }
        String userInfo = getIntent().getStringExtra("user_info");
        if (null != userInfo) {
            builder.appendQueryParameter("user_info", userInfo);
        }
        builder.appendQueryParameter("mobile", "true");
        builder.appendQueryParameter("access_token", ProfileManager.getInstance().getAccessToken());
        final Uri uri = builder.build();
        title = getIntent().getStringExtra("bot_name");
        setTitle(title);
        Log.d("uri", botURL);
        // Cookies are accepted, and third-party cookies too on Lollipop and above where that
        // setting exists, so the channel page can keep its session.
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Online, the page always comes from the network; offline, the WebView uses its cache and
        // goes to the network only when nothing is cached.
        if (Utils.isNetworkAvailable(this)) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        settings.setGeolocationEnabled(true);
        getIntent().getStringExtra("message");

        webView.setWebViewClient(new WebViewClient() {
            // Older overload: an http or https link opens in a Custom Tab, and returning true
            // stops the WebView from loading it; other schemes return false and load in place.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtils.d(TAG, "Override : " + url);
                boolean retVal = false;
                if (url != null && url.startsWith("http")) {
                    retVal = true;
                    startCustomTab(url);
                }
                return retVal;
            }

            // Request-based overload: http or https links go to any app that handles ACTION_VIEW,
            // and true keeps them out of the WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                boolean retVal = false;
                String url = request.getUrl().toString();
                if (url != null && url.startsWith("http")) {
                    retVal = true;
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return retVal;
            }

            // Works with onBackPressed: after a URL containing "channel" clears history, canGoBack
            // is false, so Back leaves the activity instead of returning to earlier pages.
            @Override
            public void onPageFinished(WebView view, String url) {
                // Need to check if we are in the bot page
                if (url.contains("channel")) {
                    // if this new URL is a bot page, we need to clear the history and remove previous

                    // Once you are in the bot, your history should be clean.
                    view.clearHistory();
                }

            }

        });


        webView.setWebChromeClient(new EmbedWebViewChromeClient());
        webView.loadUrl(uri.toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is handled like Back, so it also steps back through WebView history first.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILECHOOSER_RESULT_CODE) {
            if (filePathCallback != null) {
                // Results stay null on cancel or when no intent comes back; a null value tells the
                // WebView that nothing was chosen.
                Uri[] results = null;
                if (intent != null && resultCode == RESULT_OK) {
                    // A multiple selection arrives as ClipData with one Uri per item, so two
                    // picked photos give a two-element array; a single pick comes back through
                    // getData.
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            results[i] = clipData.getItemAt(i).getUri();
                        }
                    } else if (intent.getData() != null) {
                        results = new Uri[]{intent.getData()};
                    }
                }
                filePathCallback.onReceiveValue(results);
                // Each callback is cleared after one use, because a chooser request can be
                // answered only once.
                filePathCallback = null;
            } else if (mUploadMessage != null) {
                Uri result = intent == null || resultCode != RESULT_OK ? null
                        : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mServiceBinder.startAndBind();
        // The notification id is passed as given; the seen update runs each time the screen
        // becomes visible.
        Ui.cancelNotificationIfAny(this, 2111101274);
        updateSeenAndSendAckAsync();
    }

    @Override
    protected void onStop() {
        // Messages are marked seen again on leaving, before the binder is released.
        updateSeenAndSendAckAsync();
        super.onStop();
        mServiceBinder.release();
    }

    /**
     * Looks up the conversation by mConvUuid and layerId and queues an async seen update for its
     * id; any exception from the lookup or the update is swallowed, so lifecycle callbacks never
     * fail because of it.
     */
    protected void updateSeenAndSendAckAsync() {
        try {
            long convId =
                    com.alrerel.android.conversations.ConversationManager.getInstance().getConversation(mConvUuid, layerId).getId();
            ConversationManager.getInstance().updateMessagesSeenAsync(convId);
        } catch (Exception e) {
            // Do Nothing
        }
    }

    private class EmbedWebViewChromeClient extends WebChromeClient {
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            boolean retVal = false;
            if (url != null && (url.startsWith("http://") || url.startsWith("tel:"))) {
                retVal = true;
                webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            return retVal;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Asks the user before granting location to the requesting origin. The false argument
            // means the answer is not remembered.
            new AlertDialog.Builder(AlrerelEmbedActivity.this)
                    .setMessage(getString(R.string.location_prompt, origin))
                    .setCancelable(false)
                    .setPositiveButton(R.string.location_allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(R.string.location_deny, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            Log.d("Progress", "" + progress);
            AlrerelEmbedActivity.this.progress.setProgress(progress);
            super.onProgressChanged(view, progress);
            if (progress == 100) {
                AlrerelEmbedActivity.this.progress.setVisibility(View.GONE);
            }
        }

        /**
         * Legacy hook: stores the single-Uri callback for onActivityResult and opens a GET_CONTENT
         * chooser filtered by acceptType; the two overloads below forward here, the one without a
         * type passing an empty string.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(acceptType);
            AlrerelEmbedActivity.this.startActivityForResult(Intent.createChooser(i,
                    "Image Browser"), FILECHOOSER_RESULT_CODE);
        }

        // Legacy file chooser hook without an accept type
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        // Legacy file chooser hook with a capture hint
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The callback is stored before launching so onActivityResult can answer it; returning
            // true tells the WebView the request is being handled, and false after
            // ActivityNotFoundException lets it drop the request.
            AlrerelEmbedActivity.this.filePathCallback = filePathCallback;

            Intent contentSelectionIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // createIntent builds the picker intent from the page's own chooser request.
                contentSelectionIntent = fileChooserParams.createIntent();
            }
            Intent intent = contentSelectionIntent;
            try {
                AlrerelEmbedActivity.this.startActivityForResult(intent,
                        FILECHOOSER_RESULT_CODE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;

        }
    }

    /**
     * Opens the URL in a Custom Tab tinted with the app theme color; only the older URL override
     * uses it.
     */
    private void startCustomTab(String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.alrerel_theme_color));

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(this, Uri.parse(url));

    }
}
