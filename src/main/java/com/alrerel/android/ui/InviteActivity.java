/*
 * Offers four ways to send the same invite text: an SMS compose screen, a text share pinned to one
 * app package, an e-mail compose screen, and a system chooser over apps that take plain text. Each
 * handler builds its intent and passes it to send, which turns a missing target app into a toast.
 */
package com.alrerel.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.alrerel.android.R;
import com.alrerel.android.utils.Ui;

/**
 * Invites friends with a message sent by SMS, WhatsApp, e-mail or any app that shares text.
 */
public class InviteActivity extends AbstractBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        enableHomeUp();
    }

    public void inviteViaSms(View view) {
        // The smsto: URI has no number, so the SMS app opens without a recipient and the user
        // picks one; the text goes in the sms_body extra.
        send(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", getString(R.string.ui_invite_text)));
    }

    public void inviteViaWhatsapp(View view) {
        send(textIntent().setPackage("com.whatsapp"));
    }

    public void inviteViaEmail(View view) {
        send(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ui_invite_subject))
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.ui_invite_text)));
    }

    public void inviteViaOthers(View view) {
        send(Intent.createChooser(textIntent(), getString(R.string.invite_contacts)));
    }

    private Intent textIntent() {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ui_invite_subject))
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.ui_invite_text));
    }

    /**
     * ActivityNotFoundException is thrown when no installed app matches the intent, for example
     * when the pinned package is not installed.
     */
    private void send(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Ui.toast(this, R.string.ui_invite_no_app);
        }
    }
}
