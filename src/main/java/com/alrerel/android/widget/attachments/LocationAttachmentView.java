/*
 * Renders a shared location in a chat as a static map image built from the attachment's JSON
 * coordinates, together with a title, an address, a status icon and a timestamp.
 * setLocationAttachment parses the attachment info with Gson, fills the STATIC_MAP_URL template
 * and loads the image through the app's Picasso, with the spinner shown until the load callback
 * hides it. performViewAction parses the same info again and opens a geo: URI, or shows an error
 * alert when the coordinates are missing or unusable. The status methods swap the status icon, and
 * the retry state also adds a click that only shows a toast.
 */
package com.alrerel.android.widget.attachments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.model.LocationAttachmentData;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.TouchDelegator;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.squareup.phrase.Phrase;
import com.squareup.picasso.Callback;

import java.util.Locale;

public class LocationAttachmentView extends ChatView implements MessageStatusImpl {
    /**
     * Phrase template in which lat and lon each appear twice, once for the center and once for the
     * marker; setLocationAttachment supplies all five keys.
     */
    private static final CharSequence STATIC_MAP_URL =
            "http://maps.googleapis.com/maps/api/staticmap"
                    + "?center={lat},{lon}"
                    + "&zoom=15"
                    + "&size={width}x{height}"
                    + "&scale={scale}"
                    + "&maptype=roadmap"
                    + "&markers=color:red%7C{lat},{lon}"
                    + "&sensor=false";

    @BindView(R.id.map_container)
    FrameLayout mContainer;
    @BindView(R.id.map)
    ImageView mMap;
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.address)
    TextView mAddress;
    @BindView(android.R.id.progress)
    ProgressBar mProgress;

    @BindView(R.id.status)
    ImageView mStatusIcon;

    @BindView(R.id.timestamp)
    TextView mTimeStamp;



    public LocationAttachmentView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        inflate(context, R.layout.chat_location_attachment, this);
        // The binding is never undone here, because onDetachedFromWindow only calls super, so the
        // bound fields stay set.
        ButterKnife.bind(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private Context mContext;

    /**
     * Both outcomes hide the spinner.
     */
    private Callback mMapLoaded = new Callback() {
        @Override
        public void onSuccess() {
            if (mProgress != null) mProgress.setVisibility(View.GONE);
        }

        @Override
        public void onError() {
            if (mProgress != null) mProgress.setVisibility(View.GONE);
        }
    };

    private Attachment mAttachment;

    public void setLocationAttachment(Attachment attachment) {
        mAttachment = attachment;
        // A null latitude or longitude becomes an empty string in the URL rather than failing at
        // this point.
        LocationAttachmentData data = new Gson()
                .fromJson(attachment.getInfo(), LocationAttachmentData.class);
        Point point = Ui.getDisplaySize();
        // Map height is 200 dp in pixels and width is half the display width. On a 1080-pixel-wide
        // display where mapWH comes to 600, the URL asks for size=540x600 at scale=2.
        int mapWH = Math.round(Utils.dp2Px(mContext, 200.0F));
        CharSequence url = Phrase.from(STATIC_MAP_URL)
                .put("lat", Strings.nullToEmpty(data.getLatitude()))
                .put("lon", Strings.nullToEmpty(data.getLongitude()))
                .put("width", point.x / 2)
                .put("height", mapWH)
                .put("scale", 2)
                .format();
        // The image view gets the same height that was requested from the map service and fills
        // the container's width.
        mMap.setLayoutParams(new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                mapWH));
        // The spinner is shown before the load, and mMapLoaded hides it on success or on error.
        mProgress.setVisibility(View.VISIBLE);
        // Picasso scales the result to fit within half the display in each dimension while keeping
        // its aspect ratio.
        AlrerelApp
                .getPicasso()
                .load(url.toString())
                .resize(point.x / 2, point.y / 2)
                .centerInside()
                .into(mMap, mMapLoaded);
        showTitle(data.getTitle());
        showAddress(data.getAddress());
    }

    private void showTitle(String title) {
        // Null or empty text hides the view, and nullToEmpty keeps setText from receiving null.
        mTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        mTitle.setText(Strings.nullToEmpty(title));
    }

    private void showAddress(String address) {
        mAddress.setVisibility(TextUtils.isEmpty(address) ? View.GONE : View.VISIBLE);
        mAddress.setText(Strings.nullToEmpty(address));
    }

    @Override
    public void displaySendingStatus() {
        displayStatusIcon(R.drawable.timer_icon_new);
    }

    @Override
    public void displaySentStatus() {
        displayStatusIcon(R.drawable.ui_icon_delivered);
    }

    @Override
    public void displaySeenStatus() {
        displayStatusIcon(R.drawable.read_msg_icon);
    }

    @Override
    public void displayRetryStatus() {
        ImageView errorIcon = displayStatusIcon(R.drawable.ui_icon_send_message_error);
        TouchDelegator.delegate(errorIcon, 16, 16, 20, 20);
        // This click only shows the retrying toast; no resend happens in this view.
        errorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ui.toast(getContext(), getContext().getString(R.string.retrying_msg));
            }
        });

    }

    @Override
    public void displayTimeStamp() {
        // The timestamp comes from the attachment's own message, so nothing is shown until
        // setLocationAttachment has run.
        if (mAttachment != null) {
            ChatMessage msg = mAttachment.getMessage();
            if (msg != null) {
                Utils.displayTimeStamp(msg, mTimeStamp);
            }
        }
    }


    /**
     * Works as in LinkAttachmentView, except that displayRetryStatus here uses the returned icon.
     */
    private ImageView displayStatusIcon(int resource) {
        mStatusIcon.setImageResource(resource);
        if (mAttachment != null) {
            mStatusIcon.setContentDescription(String.valueOf(mAttachment.getMessage().getSent()));
            mStatusIcon.setId(R.id.sent_status);
        }
        return mStatusIcon;
    }

    @Override
    public void performViewAction() {
        LocationAttachmentData data = new Gson()
                .fromJson(mAttachment.getInfo(), LocationAttachmentData.class);
        // Missing coordinates are logged with the raw info and the server uuid before the error
        // alert, and no intent is sent.
        if (data.getLatitude() == null || data.getLongitude() == null) {
            LogUtils.crashlyticsLog("LOCATION_ATTACHMENT", mAttachment.getInfo() + " ==== "+ mAttachment.getServerUuid());
            Ui.alert(mContext, R.string.title_error, R.string.preview_not_supported, null);
            return;
        }

        // Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six decimals. For
        // latitude "52.5", longitude "13.25" and address "Main St", the result is
        // geo:52.500000,13.250000?q=52.500000,13.250000(Main St). Non-numeric coordinates make
        // parseFloat throw, and an intent with no app to handle it makes startActivity throw; both
        // reach the catch below.
        try {
            String uri = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(%s)",
                    Float.parseFloat(data.getLatitude()),
                    Float.parseFloat(data.getLongitude()),
                    Float.parseFloat(data.getLatitude()),
                    Float.parseFloat(data.getLongitude()),
                    data.getAddress());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            mContext.startActivity(intent);
        } catch (Exception e) {
            Ui.alert(mContext, R.string.title_error, R.string.preview_not_supported, null);
        }
    }
}
