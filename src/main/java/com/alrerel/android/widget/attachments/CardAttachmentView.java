/*
 * Renders a chat card attachment: the message text, a title, an HTML description with tappable
 * links, a showcase image fetched with auth headers, a column of link rows and a form built from
 * card inputs. The chat message, and any earlier response, must be set before setCardAttachment,
 * which reads chatMessage directly and uses inputsResponse to choose between a submit button and a
 * submitted row. Submitting validates the inputs, stores the CardResponse on the attachment, posts
 * it on the EventBus and re-renders so the form shows as submitted. Two static widths, measured
 * once after layout and shared by all instances, size showcase images. A static helper swaps
 * matching "send" deeplink spans in any TextView for click callbacks.
 */
package com.alrerel.android.widget.attachments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.alrerel.android.AuthTokenManager;
import com.alrerel.android.AlrerelApp;
import com.alrerel.android.Installation;
import com.alrerel.android.R;
import com.alrerel.android.model.CardResponse;
import com.alrerel.android.model.MessageAttachments;
import com.alrerel.android.model.cards.input.CardInput;
import com.alrerel.android.model.cards.input.DateInput;
import com.alrerel.android.model.cards.input.HTMLLabel;
import com.alrerel.android.model.cards.input.SectionInput;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.serializer.CardInputDeserializer;
import com.alrerel.android.ui.MediaActivity;
import com.alrerel.android.ui.WebViewActivity;
import com.alrerel.android.utils.AttachmentUtils;
import com.alrerel.android.utils.CustomHtmlImageGetter;
import com.alrerel.android.utils.FileUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chat row view for card attachments; also reports message delivery state through the
 * MessageStatusImpl callbacks near the end of the class.
 */
public class CardAttachmentView extends ChatView implements MessageStatusImpl {

    /**
     * Static and shared by every card; formats the submitted time as month name, day, year and
     * 12-hour time with an AM/PM marker.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy, h:mm a");
    /**
     * Set by setCardAttachment; while null, displayStatusIcon leaves the content description and
     * id alone.
     */
    private Attachment mAttachment;
    private Context mContext;
    @BindView(R.id.message_content)
    TextView messageContent;
    @BindView(R.id.description)
    TextView linkDescription;
    @BindView(R.id.title)
    TextView cardTitle;
    @BindView(R.id.cardLinksRecyclerView)
    LinearLayout cardLinksRecyclerView;
    @BindView(R.id.status)
    ImageView mStatusIcon;
    @BindView(R.id.timestamp)
    TextView mTimeStamp;
    @BindView(R.id.showcase_image)
    ImageView showcaseImage;
    /**
     * Hidden when the card is shown in scrollable mode.
     */
    @BindView(R.id.info_container)
    View info_container;
    @BindView(android.R.id.progress)
    ProgressBar mProgress;

    private int position;
    /**
     * Must be set before setCardAttachment, which calls getContent on it without a null check;
     * submission also reads its uuid.
     */
    private ChatMessage chatMessage;

    /**
     * Non-null once the card has been answered: selects the preview width, pre-fills input views
     * and replaces the submit button with the submitted row.
     */
    private CardResponse inputsResponse;

    @Override
    public ChatMessage getChatMessage() {
        return chatMessage;
    }

    // Matches "send" deeplinks; group 1 is the text to send
    private static Pattern SEND_TEXT_PATTERN = Pattern.compile("(?: *|^)chatapp:\\/\\/chatapp.example\\/send[?](.*)(:?\\\\b|$)");
    /**
     * Zero means not yet measured; filled from the image parent's width after the first layout and
     * then reused by every instance, with the preview width kept apart for cards that already have
     * a response.
     */
    private static int MAX_WIDTH = 0;
    private static int MAX_WIDTH_PREVIEW = 0;


    public CardAttachmentView(Context context) {
        super(context);
        init(context, this);
    }

    public CardAttachmentView(Context context, ViewGroup target) {
        super(context);
        init(context, target);
    }

    public CardAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, this);
    }

    public CardAttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, this);
    }

    /**
     * Only records the context; the target argument is not used here.
     */
    private void init(Context context, ViewGroup target) {
        mContext = context;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Binds the attachment into the bound views in a fixed order: text, title, scroll layout,
     * width measuring, description, showcase image, links, then inputs. In scrollable mode the
     * card gets a 20dp right margin, hides the info container and skips image sizing. Views hidden
     * here for empty fields are not made visible again by this method.
     */
    public void setCardAttachment(Attachment attachment, boolean isScrollable) {
        mAttachment = attachment;
        // A null attachment leaves every view as it was.
        if (mAttachment == null) {
            return;
        }
        String title = mAttachment.getAttachmentName();
        String description = mAttachment.getDescription();

        if (!TextUtils.isEmpty(chatMessage.getContent())) {
            messageContent.setText(chatMessage.getContent());
        } else {
            messageContent.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(title)) {
            cardTitle.setText(title);
        } else {
            cardTitle.setVisibility(View.GONE);
        }

        if (isScrollable) {
            // The cast requires the parent to give this view margin-capable layout params.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
            layoutParams.setMargins(0, 0, Ui.dp(20), 0);
            info_container.setVisibility(View.GONE);
        }

        // Width is only known after layout, so the measurement is posted; the check inside run
        // repeats because several cards may post before the first runs. Until a width is cached,
        // the image keeps its layout size, since the sizing further down needs a non-zero width.
        if (inputsResponse != null && MAX_WIDTH_PREVIEW == 0 && !isScrollable) {
            showcaseImage.post(new Runnable() {
                @Override
                public void run() {
                    if (MAX_WIDTH_PREVIEW == 0) {
                        MAX_WIDTH_PREVIEW = ((LinearLayout) showcaseImage.getParent()).getWidth();
                    }
                }
            });
        } else if (MAX_WIDTH == 0 && !isScrollable) {
            showcaseImage.post(new Runnable() {
                @Override
                public void run() {
                    if (MAX_WIDTH == 0) {
                        MAX_WIDTH = ((LinearLayout) showcaseImage.getParent()).getWidth();
                    }
                }
            });
        }

        // True only when a description is shown; the first link row uses it to decide whether to
        // keep its separator.
        boolean shouldShowSeparator = false;
        if (!TextUtils.isEmpty(description)) {
            // Converts the HTML (inline images loaded through CustomHtmlImageGetter), copies it
            // and lets Linkify add spans for bare web addresses, emails and phone numbers, then
            // puts the HTML anchors back on top of the copy.
            Spannable htmlDescription = new SpannableString(
                    Html.fromHtml(description,
                            new CustomHtmlImageGetter(linkDescription), null));
            Spannable linkedDescription = new SpannableString(htmlDescription);
            Linkify.addLinks(linkedDescription, Linkify.ALL);
            // Each HTML anchor is re-applied to the linkified copy with its own start, end and
            // flags, so explicit anchors keep their targets.
            for (URLSpan htmlLink : htmlDescription.getSpans(0, htmlDescription.length(), URLSpan.class)) {
                int start = htmlDescription.getSpanStart(htmlLink);
                int end = htmlDescription.getSpanEnd(htmlLink);
                // A link Linkify found inside the anchor's text gives way to the anchor.
                for (URLSpan added : linkedDescription.getSpans(start, end, URLSpan.class)) {
                    linkedDescription.removeSpan(added);
                }
                linkedDescription.setSpan(htmlLink, start, end, htmlDescription.getSpanFlags(htmlLink));
            }
            linkDescription.setText(linkedDescription);
            // Link styling is applied before the movement method so the customized spans are the
            // ones that react to taps.
            HTMLLabel.customizeClickableLinks(linkDescription);
            linkDescription.setMovementMethod(LinkMovementMethod.getInstance());
            shouldShowSeparator = true;

        } else {
            linkDescription.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mAttachment.getLinkShowCaseUrl())) {
            // Builds the image address by appending "files" and the showcase id plus ".json" as
            // path segments; the same uri is later handed to MediaActivity.
            final Uri uri = Uri.parse("https://files.example/s/")
                    .buildUpon()
                    .appendPath("files")
                    .appendPath(mAttachment.getLinkShowCaseUrl() + ".json").build();

            // Access token and device id ride on every image request through LazyHeaders, which
            // Glide attaches when it fetches the GlideUrl.
            AuthTokenManager tokenManager = AuthTokenManager.getInstance(AlrerelApp.getContext());
            String deviceId = Installation.id(AlrerelApp.getContext());
            Headers headers = new LazyHeaders.Builder()
                    .addHeader("Access-Token", tokenManager.get())
                    .addHeader("DEVICE-ID", deviceId)
                    .build();

            GlideUrl glideUrl = new GlideUrl(uri.toString(), headers);

            if (!isScrollable) {
                // Width comes from the cached measurement and height keeps the attachment's aspect
                // ratio, e.g. an 800x600 attachment with a 400px cached width gets a height of 600
                // * (400 / 800) = 300.
                if (inputsResponse == null && MAX_WIDTH != 0) {
                    ViewGroup.LayoutParams params = showcaseImage.getLayoutParams();
                    params.width = MAX_WIDTH;
                    params.height = (int) (mAttachment.getHeight() * ((float) params.width / (float) mAttachment.getWidth()));
                    showcaseImage.setLayoutParams(params);
                } else if (inputsResponse != null && MAX_WIDTH_PREVIEW != 0) {
                    ViewGroup.LayoutParams params = showcaseImage.getLayoutParams();
                    params.width = MAX_WIDTH_PREVIEW;
                    params.height = (int) (mAttachment.getHeight() * ((float) params.width / (float) mAttachment.getWidth()));
                    showcaseImage.setLayoutParams(params);
                }
            }

            Drawable placeholder = null;
            // Info holds Base64 image bytes, decoded into a bitmap that is shown while the full
            // image loads.
            if (mAttachment.getInfo() != null) {
                byte[] decodedString = Base64.decode(mAttachment.getInfo(), Base64.NO_WRAP);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                placeholder = new BitmapDrawable(getResources(), decodedByte);
            }

            // DiskCacheStrategy.SOURCE keeps the downloaded original on disk rather than resized
            // copies.
            Glide.with(getContext())
                    .load(glideUrl)
                    .placeholder(placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(showcaseImage);
            showcaseImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getContext(), MediaActivity.class);
                    i.setData(uri);
                    getContext().startActivity(i);
                }
            });
        } else {
            showcaseImage.setVisibility(View.GONE);
        }

        // Underscore field naming maps JSON keys such as snake_case names onto the CardLink
        // fields; only the link list below is parsed with this instance.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(CardInput.class, new CardInputDeserializer())
                .create();
        // Clearing first keeps a re-render from stacking a second set of link rows and inputs in
        // the shared container.
        cardLinksRecyclerView.removeAllViews();
        // The link url field holds a JSON array of CardLink objects, not a single address.
        if (!TextUtils.isEmpty(mAttachment.getLinkUrl())) {
            Type type = new TypeToken<ArrayList<MessageAttachments.Card.CardLink>>() {
            }.getType();
            List<MessageAttachments.Card.CardLink> data = gson.fromJson(mAttachment.getLinkUrl(), type);
            if (data != null) {
                boolean isFirstItem = true;
                for (int linkIndex = 0; linkIndex < data.size(); linkIndex++) {
                    final MessageAttachments.Card.CardLink cardLink = data.get(linkIndex);
                    final View itemView = LayoutInflater.from(getContext()).inflate(R.layout.card_link_view, cardLinksRecyclerView, false);
                    // The plain tag holds the CardLink that the shared click listener reads back;
                    // keyed tags carry the progress and download icon views that downloadFileLink
                    // looks up.
                    itemView.setTag(cardLink);
                    final View.OnClickListener onClickListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MessageAttachments.Card.CardLink cardLink = (MessageAttachments.Card.CardLink) v.getTag();
                            handleCardLinkClick(v, cardLink);
                        }
                    };

                    View progress = itemView.findViewById(R.id.progress);
                    itemView.setTag(R.id.progress, progress);
                    // File links whose local copy is missing show a download icon wired to the
                    // same listener and tags as the row, so either view can start the download;
                    // this needs cardLink.file to be set.
                    if("file".equals(cardLink.type) && !getDownloadedFile(cardLink).exists()){
                        View downloadIcon = itemView.findViewById(R.id.downloadIcon);
                        downloadIcon.setVisibility(View.VISIBLE);
                        downloadIcon.setOnClickListener(onClickListener);
                        downloadIcon.setTag(cardLink);
                        downloadIcon.setTag(R.id.progress, progress);
                        downloadIcon.setTag(R.id.downloadIcon, downloadIcon);
                        itemView.setTag(R.id.downloadIcon, downloadIcon);
                    }


                    itemView.setOnClickListener(onClickListener);
                    TextView textView = (TextView) itemView.findViewById(R.id.link);
                    textView.setText(cardLink.title);
                    // The first row hides its separator only when no description is shown and more
                    // than one link follows; e.g. no description and three links hides it, while a
                    // single link keeps it.
                    if (!shouldShowSeparator && isFirstItem && data.size() > 1) {
                        View separator = itemView.findViewById(R.id.separator);
                        separator.setVisibility(View.GONE);
                    }
                    // The last row's text gets 12dp left and 9dp top padding, with none on the
                    // right or bottom.
                    if (linkIndex == data.size() - 1) {
                        textView.setPadding(Ui.dp(12), Ui.dp(9), 0, 0);
                    }
                    isFirstItem = false;
                    cardLinksRecyclerView.addView(itemView);
                }
            }
        }

        if (!TextUtils.isEmpty(mAttachment.getInputs())) {
            // A response already set on the view wins; otherwise the one stored on the attachment
            // by an earlier submit is used.
            if (inputsResponse == null) {
                inputsResponse = attachment.inputsResponse;
            }
            addInputs(attachment);
        }

        if (isScrollable) {
            invalidate();
        }
    }

    /**
     * Parses the inputs JSON once and caches the list on the attachment as loadedInputs, so later
     * renders reuse the same CardInput objects along with whatever state they hold.
     */
    private void addInputs(final Attachment attachment) {
        Type type = new TypeToken<ArrayList<CardInput>>() {
        }.getType();

        List<CardInput> data;
        if (mAttachment.loadedInputs != null) {
            data = mAttachment.loadedInputs;
        } else {
            data = CardInputDeserializer.gson.fromJson(mAttachment.getInputs(), type);
            mAttachment.loadedInputs = data;
        }


        if (data != null && data.size() > 0) {
            // Link each date input to the date input it must come after
            for (CardInput cardInput : data) {
                // For each DateInput with an afterUuid, the first input whose uuid matches and is
                // itself a DateInput becomes its afterDateInput; if none matches, the link stays
                // unset.
                if (cardInput instanceof DateInput) {
                    DateInput rightInput = (DateInput) cardInput;
                    if (rightInput.afterUuid != null) {
                        for (CardInput leftInput : data) {
                            if (leftInput.uuid.equals(rightInput.afterUuid)) {
                                if (leftInput instanceof DateInput) {
                                    rightInput.afterDateInput = (DateInput) leftInput;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Stays true when every non-null input is a label, in which case neither a submit
            // button nor a submitted row is added.
            boolean onlyHTMLLabels = true;
            int responseIndex = 0;
            for (final CardInput cardInput : data) {
                if (cardInput != null) {
                    // The response list is positional over the non-null inputs that are not labels:
                    // responseIndex advances only for non-label inputs, so the third non-null input
                    // reads response 1 if the first is a label. Labels themselves always get
                    // a null response.
                    final View view = cardInput.getView(getContext(), cardLinksRecyclerView, cardInput instanceof HTMLLabel ? null : inputsResponse != null && inputsResponse.response != null ? inputsResponse.response.get(responseIndex) : null, mAttachment);

                    // A null view adds nothing, yet a non-label input still consumes a response
                    // slot below.
                    if (view != null) {
                        cardLinksRecyclerView.addView(view);
                    }
                    if (!(cardInput instanceof HTMLLabel)) {
                        responseIndex++;
                        onlyHTMLLabels = false;
                    }
                }
            }

            // A card with at least one real input and no response gets a submit button; an
            // answered card gets the submitted time instead.
            if (!onlyHTMLLabels && inputsResponse == null) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.submit_button, cardLinksRecyclerView, false);
                final List<CardInput> finalData = data;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks non-label inputs in list order and stops the whole submit at the
                        // first failure: a response with an error shows that error, a null
                        // response shows the generic message with the input title, and a null
                        // response from a SectionInput aborts with no message.
                        ArrayList<CardResponse.Response> responses = new ArrayList<>();
                        for (CardInput input : finalData) {
                            if (input instanceof HTMLLabel) {
                                continue;
                            }
                            CardResponse.Response response = input.getResponse();
                            if (response == null || response.errorMessage != null) {
                                if (response != null || !(input instanceof SectionInput)) {
                                    if (response != null) {
                                        Toast.makeText(getContext(), response.errorMessage, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getContext(), String.format(getContext().getString(R.string.card_input_validation), input.title), Toast.LENGTH_LONG).show();
                                    }
                                }
                                return;
                            } else {
                                // Calls getResponse a second time, so the list holds what the
                                // input returns now, not the value just checked.
                                responses.add(input.getResponse());
                            }

                        }
                        // Ties the answers to this attachment and message by their uuids.
                        CardResponse cardResponse = new CardResponse(attachment.getUUID(), chatMessage.getUuid(), responses);
                        // Sent time is the current epoch millis minus the stored time difference,
                        // e.g. 1,000,000 ms now with a difference of 5,000 gives 995,000.
                        long messageSentDateMilliSecond = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
                        messageSentDateMilliSecond -= PrefHelper.getTimeDifference();
                        cardResponse.messageSentDate = new Date(messageSentDateMilliSecond);
                        // Storing the response on the attachment is what makes the re-render below
                        // adopt it and show the submitted row.
                        attachment.inputsResponse = cardResponse;

                        // Subscribers elsewhere receive the response; the view then clears its
                        // rows and re-renders in non-scrollable mode.
                        EventBus.getDefault().post(cardResponse);
                        cardLinksRecyclerView.removeAllViews();
                        setCardAttachment(attachment, false);
                    }
                });
                cardLinksRecyclerView.addView(view);
                // The submit button is kept as the container's tag.
                cardLinksRecyclerView.setTag(view);
            } else if (inputsResponse != null) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.card_submitted_view, cardLinksRecyclerView, false);
                TextView textView = (TextView) view.findViewById(R.id.submitted_time);
                // Requires messageSentDate to be set on the response.
                textView.setText(dateFormat.format(inputsResponse.messageSentDate));
                cardLinksRecyclerView.addView(view);
            }
        }
    }

    /**
     * Dispatches on the link type; a null type is rewritten on the link itself to "web_page", so
     * later clicks see that value.
     */
    private void handleCardLinkClick(View v, MessageAttachments.Card.CardLink cardLink) {
        if (cardLink.type == null) {
            cardLink.type = "web_page";
        }
        switch (cardLink.type) {
            case "deeplink":
                // '#' is escaped as %23 so it stays in the deeplink rather than starting a
                // fragment, and setPackage keeps the intent inside this app; when no activity
                // matches, the click is only logged.
                Uri uri = Uri.parse(cardLink.url.replaceAll("#", "%23"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage(getContext().getPackageName());
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.w("URLSpan", "Actvity was not found for intent, " + intent.toString());
                }
                break;
            case "web_page":
                // Web pages open in the in-app WebViewActivity, which receives the url and title
                // as extras.
                Intent webViewIntent = new Intent(getContext(), WebViewActivity.class);
                webViewIntent.putExtra("url", cardLink.url);
                webViewIntent.putExtra("title", cardLink.title);
                getContext().startActivity(webViewIntent);
                break;
            case "file":
                handleFileLinkClick(v, cardLink);
                break;
            default:
                // Any other type goes to the system ACTION_VIEW handler, with the same logging
                // when nothing can open it.
                Intent openURL = new Intent(Intent.ACTION_VIEW);
                openURL.setData(Uri.parse(cardLink.url));
                try {
                    getContext().startActivity(openURL);
                } catch (ActivityNotFoundException ex) {
                    Log.w("URLSpan", "Actvity was not found for intent, " + openURL.toString());
                }
                break;
        }
    }

    /**
     * Local path is the documents directory plus the file uuid and, when the name has one, its
     * extension; e.g. a file named report.pdf is stored as its uuid plus ".pdf", and a name
     * without an extension gives just the uuid.
     */
    private File getDownloadedFile(MessageAttachments.Card.CardLink cardLink) {
        String type = getExtension(cardLink);
        return new File(FileUtils.getDirectory("Alrerel %s Documents") +
                File.separator + cardLink.file.getUuid() + (type.equals("") ? "" : ("." + type)));
    }

    /**
     * MimeTypeMap returns an empty string when no extension is found, which getDownloadedFile
     * checks for.
     */
    private String getExtension(MessageAttachments.Card.CardLink cardLink) {
        return MimeTypeMap.getFileExtensionFromUrl(cardLink.file.getName());
    }


    /**
     * Opens an existing local copy through a chooser, with the MIME type looked up from the
     * lowercased extension; otherwise starts the download.
     */
    private void handleFileLinkClick(View v, MessageAttachments.Card.CardLink cardLink) {
        final String type = getExtension(cardLink);
        final File downloadedFile = getDownloadedFile(cardLink);
        if (downloadedFile.exists()) {
            Uri uri = Uri.fromFile(downloadedFile);
            Intent viewFileIntent = new Intent(Intent.ACTION_VIEW);
            viewFileIntent.setDataAndType(uri,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.toLowerCase()));
            Intent viewFileChooser = Intent.createChooser(viewFileIntent, "Open with");
            viewFileChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(viewFileChooser);
        } else {
            downloadFileLink(v, cardLink, type, downloadedFile);
        }
    }

    /**
     * The clicked view may be the row or the download icon; both carry the progress view tag, and
     * the icon tag exists only when a download icon was shown. The spinner is shown and the icon
     * hidden while the file downloads.
     */
    private void downloadFileLink(View v, MessageAttachments.Card.CardLink cardLink, final String type, final File downloadedFile) {
        final View progress = (View) v.getTag(R.id.progress);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        final View icon = (View) v.getTag(R.id.downloadIcon);
        if (icon != null) {
            icon.setVisibility(View.GONE);
        }

        AttachmentUtils.downloadFileAsync(getContext(), cardLink.file.getUuid(), downloadedFile, new AttachmentUtils.FileDownloadListener() {
            @Override
            public void onComplete() {
                // Listener callbacks are moved onto the UI thread before they touch views or start
                // activities.
                AlrerelApp.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                        }
                        // After a successful download the icon stays hidden and the file opens at
                        // once if it was written.
                        if (downloadedFile.exists()) {
                            Uri uri = Uri.fromFile(downloadedFile);
                            Intent viewFileIntent = new Intent(Intent.ACTION_VIEW);
                            viewFileIntent.setDataAndType(uri,
                                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.toLowerCase()));
                            Intent viewFileChooser = Intent.createChooser(viewFileIntent, "Open with");
                            viewFileChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(viewFileChooser);
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                AlrerelApp.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                        }
                        // On failure the spinner goes away and the icon returns so the user can
                        // try again.
                        if (icon != null) {
                            icon.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces URLSpans whose whole URL matches SEND_TEXT_PATTERN with CustomURLSpans carrying the
     * captured text. Immutable SpannedString text is copied and must be set back on the view,
     * while other Spannable text is changed in place; plain text has no spans and is left alone.
     * The movement method is set whenever any URLSpan exists, matched or not.
     */
    public static void setDeeplinksClickable(TextView tv, CustomURLSpan.OnClickListener onClickListener) {
        Spannable spannable = null;
        CharSequence text = tv.getText();
        if (text instanceof SpannedString) {
            spannable = new SpannableString(text);
        } else if (text instanceof Spannable) {
            spannable = (Spannable) text;
        }

        if (spannable != null) {
            URLSpan[] urlSpans = spannable.getSpans(0, spannable.length(), URLSpan.class);
            if (urlSpans != null && urlSpans.length > 0) {
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                boolean changeText = false;
                for (URLSpan urlSpan : urlSpans) {
                    Matcher matcher = SEND_TEXT_PATTERN.matcher(urlSpan.getURL());
                    if (matcher.matches()) {
                        CustomURLSpan url = new CustomURLSpan(onClickListener);
                        String group = matcher.group(1);
                        url.setTextToSend(group);
                        changeText = true;
                        // The new span covers exactly the old span's range before the old one is
                        // removed.
                        spannable.setSpan(url, spannable.getSpanStart(urlSpan),
                                spannable.getSpanEnd(urlSpan), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        spannable.removeSpan(urlSpan);
                    }
                }
                if (changeText) {
                    tv.setText(spannable);
                }
            }
        }
    }

    /**
     * Clickable span that passes its stored text, rather than a URL, to the listener on tap; the
     * text stays null until setTextToSend is called.
     */
    public static class CustomURLSpan extends ClickableSpan {

        OnClickListener listener;

        public CustomURLSpan(OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            listener.onClick(textToSend);
        }

        public void setTextToSend(String textToSend) {
            this.textToSend = textToSend;
        }

        private String textToSend;

        public interface OnClickListener {
            void onClick(String text);
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Must be called before setCardAttachment to affect image width, pre-filled values and the
     * submitted state.
     */
    public void setInputsResponse(CardResponse inputsResponse) {
        this.inputsResponse = inputsResponse;
    }

    public void setChatMessage(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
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
        displayStatusIcon(R.drawable.ui_icon_send_message_error);
    }

    @Override
    public void displayTimeStamp() {
        if (chatMessage != null) {
            Utils.displayTimeStamp(chatMessage, mTimeStamp);
        }
    }

    @Override
    public void performViewAction() {

    }

    /**
     * Content description and id are changed only when an attachment is bound: the description
     * becomes the message's sent value and the icon gets the sent_status id. Returns the icon
     * view.
     */
    private ImageView displayStatusIcon(int resId) {
        mStatusIcon.setImageResource(resId);
        if (mAttachment != null) {
            mStatusIcon.setContentDescription(String.valueOf(mAttachment.getMessage().getSent()));
            mStatusIcon.setId(R.id.sent_status);
        }
        return mStatusIcon;
    }

    /**
     * RecyclerView adapter that fills card_link_view rows with each link's title; a null list
     * counts as zero items.
     */
    private static class CardLinkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<MessageAttachments.Card.CardLink> data;

        public CardLinkAdapter(List<MessageAttachments.Card.CardLink> data) {
            this.data = data;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_link_view, parent, false);
            LinkViewHolder viewHolder = new LinkViewHolder(itemView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MessageAttachments.Card.CardLink cardLink = data.get(position);
            LinkViewHolder viewHolder = (LinkViewHolder) holder;
            viewHolder.textView.setText(cardLink.title);
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }

        class LinkViewHolder extends RecyclerView.ViewHolder {

            private final TextView textView;

            public LinkViewHolder(View itemView) {
                super(itemView);
                // The link TextView is looked up once per holder so binding only sets text.
                textView = (TextView) itemView.findViewById(R.id.link);
            }
        }
    }

}
