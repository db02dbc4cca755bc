/*
 * Builds a TextView from the card's HTML title and makes its links open in a new task. getView
 * parses the HTML, runs Linkify to find bare URLs, e-mail addresses and phone numbers, and then
 * puts the HTML anchors back over their ranges. It finally passes the view to
 * customizeClickableLinks, which replaces every URLSpan with one that starts an ACTION_VIEW
 * activity. setTag links the view back to this input.
 */
package com.alrerel.android.model.cards.input;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrerel.android.model.CardResponse;
import com.alrerel.android.utils.CustomHtmlImageGetter;

/**
 * A read-only card row (type html_field) that shows its title as HTML with clickable links.
 */
public class HTMLLabel extends CardInput {

    @Override
    public View getView(Context context, ViewGroup container, CardResponse.Response cardInputsResponse) {
        TextView view = new TextView(context);
        view.setTag(this);
        Spannable text = new SpannableString(Html.fromHtml(title == null ? "" : title, new CustomHtmlImageGetter(view), null));
        // Anchor positions are recorded first because Linkify.addLinks removes the URLSpans
        // already in the text before adding its own, which would otherwise lose the HTML links.
        URLSpan[] anchors = text.getSpans(0, text.length(), URLSpan.class);
        int[] starts = new int[anchors.length];
        int[] ends = new int[anchors.length];
        for (int i = 0; i < anchors.length; i++) {
            starts[i] = text.getSpanStart(anchors[i]);
            ends[i] = text.getSpanEnd(anchors[i]);
        }
        Linkify.addLinks(text, Linkify.ALL);
        for (int i = 0; i < anchors.length; i++) {
            // Any span Linkify placed inside an anchor's range is removed so that the anchor's own
            // URL wins, e.g. when the anchor's visible text is a different address.
            for (URLSpan added : text.getSpans(starts[i], ends[i], URLSpan.class)) {
                text.removeSpan(added);
            }
            text.setSpan(anchors[i], starts[i], ends[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(text);
        customizeClickableLinks(view);
        return view;
    }

    /**
     * A label has no answer to submit.
     */
    @Override
    public CardResponse.Response getResponse() {
        return null;
    }

    /**
     * Replaces each link of the text with one that opens its URL in a new task, so links work from
     * any context, the application's included.
     */
    public static void customizeClickableLinks(TextView textView) {
        // Works on a copy, so spans can be removed and set while iterating the array collected
        // beforehand; FLAG_ACTIVITY_NEW_TASK lets startActivity succeed from a context that is not
        // an activity.
        Spannable text = new SpannableString(textView.getText());
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new URLSpan(span.getURL()) {
                @Override
                public void onClick(View widget) {
                    widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getURL()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        // Without LinkMovementMethod the spans are drawn, but tapping them does nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
