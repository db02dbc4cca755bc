/*
 * Fills the screen with a WebView and loads the url extra, with JavaScript and DOM storage turned
 * on for the pages. When the auth extra is true, the app's auth token and device id go with the
 * request as headers. A close action in the menu finishes the screen unless disable_close is set.
 * Back steps through the page history only when backstack is set and there is a page to go back
 * to.
 */
package com.alrerel.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrerel.android.AuthTokenManager;
import com.alrerel.android.Installation;
import com.alrerel.android.R;
import com.alrerel.android.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * In-app browser. Extras: url, title, auth (send the user's credentials), backstack (back goes
 * through the page history first) and disable_close (no close action).
 */
public class WebViewActivity extends AbstractBaseActivity {

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        setContentView(mWebView);
        enableHomeUp();
        Intent intent = getIntent();
        // Without a title extra the screen keeps its default title.
        if (intent.getStringExtra("title") != null) {
            setTitle(intent.getStringExtra("title"));
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Links open inside this screen.
        mWebView.setWebViewClient(new WebViewClient());
        String url = intent.getStringExtra("url");
        if (intent.getBooleanExtra("auth", false)) {
            // The headers go only with this first load; WebView requests pages reached later
            // through links without them.
            mWebView.loadUrl(url, authHeaders(this));
        } else {
            mWebView.loadUrl(url);
        }
    }

    /**
     * The headers the app's own requests carry.
     */
    static Map<String, String> authHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        // A fresh map is built on each call, so it holds the token stored at the time of the call.
        headers.put(Constants.KEY_AUTH_TOKEN, AuthTokenManager.getInstance(context).get());
        headers.put(Constants.KEY_DEVICE_ID, Installation.id(context));
        return headers;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!getIntent().getBooleanExtra("disable_close", false)) {
            menu.add(Menu.NONE, R.id.action_close, Menu.NONE, R.string.ui_close)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // Returning true shows the menu even when disable_close left it empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("backstack", false) && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            // Otherwise back leaves the screen as usual.
            super.onBackPressed();
        }
    }
}
