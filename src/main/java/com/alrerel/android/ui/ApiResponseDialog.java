/*
 * Shows a dialog whose only content is a WebView loading a given link, with an OK button that just
 * closes it. show stores the link and the auth flag in the fragment's arguments, and
 * onCreateDialog reads them back. Because arguments survive recreation, a rebuilt dialog loads the
 * same page again.
 */
package com.alrerel.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrerel.android.R;

/**
 * Calls a bot action's link and shows the HTML it answers with.
 */
public class ApiResponseDialog extends DialogFragment {

    public static void show(Activity activity, String link, boolean auth) {
        ApiResponseDialog dialog = new ApiResponseDialog();
        Bundle args = new Bundle();
        args.putString("link", link);
        args.putBoolean("auth", auth);
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), "api_response_dialog");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // Turns on JavaScript for the loaded page; the lint warning about this is suppressed on
        // the method.
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link clicks and redirects inside this WebView instead of
        // handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        String link = getArguments().getString("link");
        // auth sends the user's credentials with the call.
        if (getArguments().getBoolean("auth")) {
            webView.loadUrl(link, WebViewActivity.authHeaders(getActivity()));
        } else {
            webView.loadUrl(link);
        }
        return new AlertDialog.Builder(getActivity()).setView(webView).setPositiveButton(R.string.ok, null).create();
    }
}
