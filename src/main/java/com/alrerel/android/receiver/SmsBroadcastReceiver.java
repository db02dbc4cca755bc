/*
 * Reads incoming SMS PDUs and looks for a message body containing "Alrerel PIN". The first integer
 * in such a body is broadcast through Ui as a PIN-received action with a pin extra.
 */
package com.alrerel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.alrerel.android.utils.Ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class SmsBroadcastReceiver extends BroadcastReceiver {

    /**
     * Extra key under which the SMS broadcast carries its raw PDU byte arrays.
     */
    public static final String SMS_BUNDLE = "pdus";

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle intentExtras = intent.getExtras();
        if (intentExtras != null) {
            Object[] sms = (Object[]) intentExtras.get(SMS_BUNDLE);
            parseSMSMessage(sms, context);
        }
    }

    private void parseSMSMessage(Object[] sms, Context context) {
        Timber.d("sms length: "+ sms.length);
        // Each PDU is checked on its own, so a message split across PDUs matches only if one part
        // holds both the phrase and a number.
        for (int i = 0; i < sms.length; ++i) {
            SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) sms[i]);
            Timber.d(""+smsMessage.getServiceCenterAddress());
            Timber.d(""+smsMessage.getDisplayOriginatingAddress());
            String smsBody = smsMessage.getMessageBody();
            smsMessage.getOriginatingAddress();

            // contains is case-sensitive, so "alrerel pin" does not match.
            if(smsBody.contains("Alrerel PIN")){
                Timber.d("Found related sms message");
                // The first integer in the body becomes the pin, minus sign included: "Alrerel PIN
                // 4821" gives "4821", "Alrerel PIN -12" gives "-12".
                Pattern p = Pattern.compile("-?\\d+");
                Matcher m = p.matcher(smsBody);
                // find searches the whole body, not just the text after the phrase: "123 Alrerel
                // PIN 456" gives "123".
                if (m.find()) {
                    String pin = m.group();
                    Timber.d("Found pin");
                    Intent smsPinIntent = new Intent("com.alrerel.action.ACTION_SMS_PIN_RECEIVED");
                    smsPinIntent.putExtra("pin", pin);
                    Ui.sendBroadcast(context, smsPinIntent);
                }
            }

        }
    }
}
