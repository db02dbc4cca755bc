/*
 * Captures a hand-drawn signature on a SignaturePad and submits it as an uploadable photo
 * attachment. Pad callbacks keep the current drawing in signatureBitmap, which is transient, while
 * signatureAttachment holds the saved file. getView first shows a submitted signature read-only,
 * from a local file, inline base64 data or a server download. Otherwise it loads a previously
 * saved file, and in both cases an in-memory drawing is applied last. getResponse turns
 * signatureBitmap into a file-backed attachment through getAttachment.
 */
package com.alrerel.android.model.cards.input;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alrerel.android.AuthTokenManager;
import com.alrerel.android.Installation;
import com.alrerel.android.R;
import com.alrerel.android.model.CardResponse;
import com.alrerel.android.model.Size;
import com.alrerel.android.model.cards.UploadableAttachment;
import com.alrerel.android.utils.ImageUtils;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.parceler.Transient;

public class SignatureInput extends CardInput {

    public UploadableAttachment signatureAttachment;

    /**
     * Excluded from both Java and Parceler serialization, so the drawing lives only as long as
     * this object.
     */
    @Transient
    private transient Bitmap signatureBitmap;

    @Override
    public View getView(final Context context, ViewGroup viewGroup, CardResponse.Response cardInputsResponse) {
        View view = LayoutInflater.from(context).inflate(R.layout.card_signature_view, viewGroup, false);
        view.setTag(this);
        final TextView title = (TextView) view.findViewById(R.id.title);
        setTitle(title);

        final SignaturePad mSignaturePad = (SignaturePad) view.findViewById(R.id.signature_pad);
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                // Each completed signing replaces the bitmap with a snapshot of the whole pad.
                signatureBitmap = mSignaturePad.getSignatureBitmap();
            }

            @Override
            public void onClear() {
                signatureBitmap = null;
            }
        });
        final Button closeButton = (Button) view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignaturePad.clear();
            }
        });
        // Glide delivers the downloaded bitmap here later, replacing whatever the pad shows at
        // that point, such as the inline base64 preview.
        final SimpleTarget<Bitmap> downloadTarget = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                mSignaturePad.setSignatureBitmap(resource);
            }
        };

        if (cardInputsResponse != null && cardInputsResponse instanceof CardResponse.UploadableAttachmentResponse) {
            CardResponse.UploadableAttachmentResponse inputsResponse = (CardResponse.UploadableAttachmentResponse) cardInputsResponse;
            if (inputsResponse.attachments != null && inputsResponse.attachments.size() > 0) {
                for(final UploadableAttachment attachment : inputsResponse.attachments) {
                    // Attachments without a local file come from the server: inline base64 data is
                    // drawn at once, then the full image is requested with access-token and
                    // device-id headers.
                    if (attachment.getFile() == null) {
                        Headers headers = new Headers() {
                            @Override
                            public Map<String, String> getHeaders() {
                                Map<String, String> headers = new HashMap<>();
                                String authToken = AuthTokenManager.getInstance(context).get();
                                String deviceId = Installation.id(context);
                                headers.put("Access-Token", authToken);
                                headers.put("DEVICE-ID", deviceId);

                                return headers;
                            }
                        };
                        if (attachment.base_64 != null) {
                            byte[] decodedString = Base64.decode(attachment.base_64, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            mSignaturePad.setSignatureBitmap(decodedByte);
                        }

                        GlideUrl url = new GlideUrl("https://files.example/s/files/" + attachment.serverUUID, headers);
                        Glide.with(context).load(url).asBitmap().into(downloadTarget);
                    } else {
                        mSignaturePad.setSignatureBitmap(BitmapFactory.decodeFile(attachment.getFile()));
                    }
                    // Each submitted attachment locks the pad and hides the clear button.
                    mSignaturePad.setEnabled(false);
                    closeButton.setVisibility(View.GONE);
                }
            }

        } else if (signatureAttachment != null) {
            mSignaturePad.setSignatureBitmap(BitmapFactory.decodeFile(signatureAttachment.getFile()));
        }

        // Runs last, so a drawing made during this object's lifetime takes precedence over any
        // bitmap restored above.
        if (signatureBitmap != null) {
            mSignaturePad.setSignatureBitmap(signatureBitmap);
        }

        inputView = new WeakReference<>(view);

        return view;
    }

    @Override
    public CardResponse.Response getResponse() {
        CardResponse.UploadableAttachmentResponse response = new CardResponse.UploadableAttachmentResponse(title, uuid, type, position);

        // Presence is decided by signatureBitmap alone; getAttachment also stores its result in
        // signatureAttachment, which is the object put in the list.
        if (getAttachment() != null) {
            ArrayList<UploadableAttachment> uploadableAttachments = new ArrayList<>();
            uploadableAttachments.add(signatureAttachment);
            response.setAttachments(uploadableAttachments);
        } else {
            if (shouldValidate) {
                showError("Cannot be empty");
                return null;
            }
        }

        return response.setShouldValidate(shouldValidate);
    }

    /**
     * Saves the bitmap with ImageUtils and describes the file as a photo attachment with a new
     * GUID, its path and, when Ui can read them, its height and width. Returns null without side
     * effects when there is no drawing.
     */
    private UploadableAttachment getAttachment() {
        if (signatureBitmap == null) {
            return null;
        }
        UploadableAttachment attachment;
        File signatureFile = ImageUtils.saveBitmapToFile(signatureBitmap);
        attachment = new UploadableAttachment();
        attachment.local_uuid = Utils.generateGUID();
        attachment.type = "photo";
        attachment.filePath = signatureFile.getAbsolutePath();
        Size size = Ui.getBitmapHeightWidth(signatureFile);
        if (size != null) {
            attachment.height = size.height;
            attachment.width = size.width;
        }

        // Stored on the input and followed by updateDB, so getView can reload this file when no
        // in-memory bitmap remains.
        signatureAttachment = attachment;
        updateDB();

        return attachment;
    }
}
