/*
 * Shows a card input where the user attaches files or images, and lists the attachments already
 * chosen. getView draws the attachments in one of two modes: read-only from a submitted response,
 * or from the in-progress `attachments` list. While the card is unsubmitted, getView also connects
 * the select button to picker callbacks through the chat fragment tagged "chat_fragment". Each
 * chosen file is classified by MIME type and passed to attached(). attached() builds an
 * UploadableAttachment, appends it to `attachments`, draws it with addFileLabel and persists it
 * with updateDB. getResponse packs `attachments` into an UploadableAttachmentResponse, or shows an
 * error when validation needs at least one.
 */
package com.alrerel.android.model.cards.input;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrerel.android.AuthTokenManager;
import com.alrerel.android.AlrerelApp;
import com.alrerel.android.Installation;
import com.alrerel.android.R;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.model.CardResponse;
import com.alrerel.android.model.Size;
import com.alrerel.android.model.cards.UploadableAttachment;
import com.alrerel.android.ui.ChatViewFragment;
import com.alrerel.android.ui.MediaActivity;
import com.alrerel.android.utils.AttachmentUtils;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class FileInput extends CardInput {

    /**
     * When true, the select button reads "select image" and opens a camera/gallery chooser instead
     * of the generic file picker.
     */
    private boolean imageOnly;
    /**
     * Attachments added while editing; null until the first attach. attached() appends to it and
     * the remove handlers delete from it by view tag, so each tag must be the same
     * UploadableAttachment object that was added here.
     */
    public List<UploadableAttachment> attachments;

    /**
     * Returns the chat fragment found under tag "chat_fragment", or null when it is absent or of
     * another type. The context must be an Activity, or the cast throws ClassCastException.
     */
    private ChatViewFragment getFragment (Context context) {
        Fragment fragmentById = ((Activity) context).getFragmentManager().findFragmentByTag("chat_fragment");
        if (fragmentById instanceof ChatViewFragment) {
            fragmentById = ((ChatViewFragment) fragmentById);
        } else {
            fragmentById = null;
        }
        return (ChatViewFragment) fragmentById;
    }

    @Override
    public View getView(final Context context, ViewGroup parent, CardResponse.Response cardInputsResponse) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.card_files_view, parent, false);

        // Tagging the root with this input lets code that holds only the view find the input
        // behind it.
        rootView.setTag(this);

        TextView title = (TextView) rootView.findViewById(R.id.title);
        setTitle(title);

        final LinearLayout container = (LinearLayout) rootView.findViewById(R.id.container);
        final GridLayout imageContainer = (GridLayout) rootView.findViewById(R.id.image_container);

        // The instanceof check already excludes null. A submitted response is drawn read-only
        // (editable false). Otherwise the local list is drawn, and its rows are editable only when
        // shouldValidate is true.
        if (cardInputsResponse != null && cardInputsResponse instanceof CardResponse.UploadableAttachmentResponse) {
            CardResponse.UploadableAttachmentResponse inputsResponse = (CardResponse.UploadableAttachmentResponse) cardInputsResponse;
            if (inputsResponse.attachments != null && inputsResponse.attachments.size() > 0) {
                for (UploadableAttachment attachment : inputsResponse.attachments) {
                    // An attachment from a response may have no local path; its stored name is
                    // shown instead.
                    if (attachment.filePath == null) {
                        addFileLabel(attachment.name, context, container, imageContainer, attachment, false);
                    } else {
                        addFileLabel(new File(attachment.filePath).getName(), context, container, imageContainer, attachment, false);
                    }
                }
            }
        } else if (attachments != null && attachments.size() > 0) {
            for (UploadableAttachment attachment : attachments) {
                // These entries come from attached(), which always sets filePath, so building the
                // File here has a path to use.
                addFileLabel(new File(attachment.filePath).getName(), context, container, imageContainer, attachment, shouldValidate);
            }
        }

        Button button = (Button) rootView.findViewById(R.id.select_file_button);
        // Picker callbacks are created only while there is no submitted response; otherwise the
        // button is hidden below.
        if (cardInputsResponse == null) {
            final FilePickerCallback filePickerCallback = new FilePickerCallback() {

                // Runs first on both error and success, so the fragment's picker listener and
                // progress dialog are cleared before any chosen file is handled.
                private void removeListener() {
                    ChatViewFragment fragment = getFragment(context);
                    if (fragment != null) {
                        fragment.removeFilePickerListener();
                        fragment.dismissAttachingProgressDialog();
                    }
                }

                @Override
                public void onError(String s) {
                    removeListener();
                }

                @Override
                public void onFilesChosen(List<ChosenFile> chosenFiles) {
                    removeListener();
                    for (ChosenFile file : chosenFiles) {
                        // Clears the title's error each time, so a "Cannot be empty" error from
                        // getResponse goes away once something is picked.
                        title.setError(null); // Remove error, may be.
                        String mimeType = file.getMimeType();
                        String extension = file.getExtension();
                        // MIME derivation, for example: a null type with extension "pdf" becomes
                        // "application/pdf" and falls through to id 11. A type "image" with
                        // extension "jpg" becomes "image/jpg" and maps to id 1.
                        if (mimeType == null) {
                            mimeType = "application/" + extension;
                        }
                        if (!mimeType.contains("/") && extension != null) {
                            // mime type without subtype: append the extension
                            mimeType = mimeType + "/" + extension;
                        }
                        // The original path is parsed as a Uri so that a file-scheme prefix is
                        // dropped before the size is read; File.length() returns 0 for a missing
                        // file.
                        File imageFile = new File(Uri.parse(file.getOriginalPath()).getPath());
                        Timber.d("File Type: " + mimeType);
                        Timber.d("File Size: " + imageFile.length());
                        // 30 MB limit
                        if (imageFile.length() > AttachmentUtils.MAX_ALLOWED_FILE_SIZE) {
                            // An oversized file is reported and skipped, and the loop goes on with
                            // the remaining files.
                            Ui.alert(context, context.getString(R.string.title_error), context.getString(R.string.error_max_allowed_file_size), null);
                        } else {
                            // attachment ids as resolved by ChatViewFragment.getAttachmentType
                            if (mimeType.startsWith("image")) {
                                // Only the type prefix is checked: image gives 1, video gives 2,
                                // audio gives 6, and everything else gives 11. attached() resolves
                                // these ids into attachment types.
                                attached(1, file.getOriginalPath(), context, container, imageContainer);
                            } else if (mimeType.startsWith("video")) {
                                attached(2, file.getOriginalPath(), context, container, imageContainer);
                            } else if (mimeType.startsWith("audio")) {
                                attached(6, file.getOriginalPath(), context, container, imageContainer);
                            } else {
                                attached(11, file.getOriginalPath(), context, container, imageContainer);
                            }
                        }
                    }
                }

            };

            // Same flow as the file callback, but used when imageOnly is set. Each ChosenImage is
            // handled through its ChosenFile supertype, so the classification and size check are
            // identical.
            final ImagePickerCallback mediaPickerCallback = new ImagePickerCallback() {

                private void removeListener(){
                    ChatViewFragment fragment = getFragment(context);
                    if (fragment != null) {
                        fragment.removeFilePickerListener();
                        fragment.dismissAttachingProgressDialog();
                    }
                }

                @Override
                public void onError(String s) {
                    removeListener();
                }

                @Override
                public void onImagesChosen(List<ChosenImage> chosenImages) {
                    removeListener();
                    // The loop variable is typed as ChosenFile, so the body matches the file
                    // callback line for line.
                    for (ChosenFile file : chosenImages) {
                        title.setError(null); // Remove error, may be.
                        String mimeType = file.getMimeType();
                        String extension = file.getExtension();
                        if (mimeType == null) {
                            mimeType = "application/" + extension;
                        }
                        if (!mimeType.contains("/") && extension != null) {
                            // mime type without subtype: append the extension
                            mimeType = mimeType + "/" + extension;
                        }
                        File imageFile = new File(Uri.parse(file.getOriginalPath()).getPath());
                        Timber.d("File Type: " + mimeType);
                        Timber.d("File Size: " + imageFile.length());
                        // 30 MB limit
                        if (imageFile.length() > AttachmentUtils.MAX_ALLOWED_FILE_SIZE) {
                            Ui.alert(context, context.getString(R.string.title_error), context.getString(R.string.error_max_allowed_file_size), null);
                        } else {
                            // attachment ids as resolved by ChatViewFragment.getAttachmentType
                            if (mimeType.startsWith("image")) {
                                attached(1, file.getOriginalPath(), context, container, imageContainer);
                            } else if (mimeType.startsWith("video")) {
                                attached(2, file.getOriginalPath(), context, container, imageContainer);
                            } else if (mimeType.startsWith("audio")) {
                                attached(6, file.getOriginalPath(), context, container, imageContainer);
                            } else {
                                attached(11, file.getOriginalPath(), context, container, imageContainer);
                            }
                        }
                    }
                }

            };


            if (imageOnly) {
                // The label is read through the application context, not the passed context.
                button.setText(AlrerelApp.getContext().getString(R.string.select_image));
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageOnly) {
                        // The click casts the context to Activity, so this view must be inflated
                        // from an Activity context.
                        attachImage((Activity) context, mediaPickerCallback);
                    } else {
                        attachFile((Activity) context, filePickerCallback);
                    }
                }
            });
        } else {
            // A submitted card cannot gain new attachments.
            button.setVisibility(View.GONE);
        }
        // Holding the view only weakly means this input does not keep the view alive after the UI
        // drops it.
        inputView = new WeakReference<>(rootView);
        return rootView;
    }

    /**
     * Attachments of type "photo" become thumbnails in the grid; all other types become text rows
     * in the linear container. editable controls whether the user can remove the entry;
     * non-editable rows instead open the file when tapped.
     */
    private void addFileLabel(String fileName, final Context context, final LinearLayout container,
                              final GridLayout imageContainer, final UploadableAttachment file, final boolean editable) {
        if ("photo".equals(file.type)) {
            //Add image in imageContainer
            View imageAttachmentView = LayoutInflater.from(context).inflate(R.layout.simple_input_image_attachment, container, false);
            final ImageView image = (ImageView) imageAttachmentView.findViewById(R.id.image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The viewer gets the local file when there is one, and the server files URL
                    // with serverUUID appended otherwise.
                    Intent intent = new Intent(context, MediaActivity.class);
                    if (file.getFile() != null) {
                        intent.setData(Uri.fromFile(new File(file.getFile())));
                    } else {
                        intent.setData(Uri.parse("https://app.example/s/files/" + file.serverUUID));
                    }
                    context.startActivity(intent);
                }
            });

            // With no local file, the image is loaded from the server through a GlideUrl that
            // carries the access token and device id.
            if (file.getFile() == null) {
                // The headers are built when Glide asks for them, so the current token from
                // AuthTokenManager is used at load time.
                Headers headers = new Headers() {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        String accessToken = AuthTokenManager.getInstance(context).get();
                        String deviceId = Installation.id(context);

                        headers.put("Access-Token", accessToken);
                        headers.put("DEVICE-ID", deviceId);
                        return headers;
                    }
                };
                BitmapDrawable placeholder = null;
                // An embedded base64 preview is decoded and shown at once, and also serves as
                // Glide's placeholder while the full image downloads. Flag 0 is Base64.DEFAULT.
                if (file.base_64 != null) {
                    byte[] imageBytes = Base64.decode(file.base_64, 0);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    image.setImageBitmap(bitmap);
                    placeholder = new BitmapDrawable(AlrerelApp.getContext().getResources(), bitmap);
                }
                GlideUrl glideUrl = new GlideUrl("https://app.example/s/files/" + file.serverUUID, headers);
                Glide.with(context).load(glideUrl).placeholder(placeholder).into(image);
            } else {
                Glide.with(context).load(Uri.fromFile(new File(file.getFile()))).into(image);
            }

            Button closeButton = (Button) imageAttachmentView.findViewById(R.id.close);
            // Only editable thumbnails get a working close button; it removes the view, drops the
            // attachment matched by the view's tag, and persists the change.
            if (editable) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageContainer.removeView(imageAttachmentView);
                        attachments.remove(imageAttachmentView.getTag());
                        updateDB();
                    }
                });
            } else {
                closeButton.setVisibility(View.GONE);
            }

            // The tag is set before the view is added, so the close handler always finds the
            // attachment to remove.
            imageAttachmentView.setTag(file);
            imageContainer.addView(imageAttachmentView);
        } else {
            //FileName
            final TextView fileNameView = (TextView) LayoutInflater.from(context).inflate(R.layout.simple_file_name, container, false);
            fileNameView.setText(fileName);
            // Index 1 puts the row after the container's first child, so each new row appears
            // above the earlier ones.
            container.addView(fileNameView, 1);

            if (editable) {
                fileNameView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // Removal happens on ACTION_UP only when the touch X lies in the right
                        // padding strip that holds the drawable. For example, width 400 and total
                        // right padding 60 means any X of 340 or more removes the row. The handler
                        // returns true, so it consumes every touch event.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Tap on the right drawable removes the file
                            if (event.getX() >= (fileNameView.getWidth() - fileNameView.getTotalPaddingRight())) {
                                container.removeView(fileNameView);
                                // The tag holds the attachment to remove
                                attachments.remove(fileNameView.getTag());
                                updateDB();
                            }
                        }
                        return true;
                    }
                });
            } else {
                // Remove drawable
                fileNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // A local file opens in an external viewer, with the type guessed from its file
                // name; a file missing from the device shows a toast instead.
                if (file.getFile() != null) {
                    fileNameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            File f = new File(file.getFile());
                            if (f.exists()) {
                                try {
                                    Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
                                    openFileIntent.setDataAndType(Uri.fromFile(f), URLConnection.guessContentTypeFromName(f.getName()));
                                    context.startActivity(openFileIntent);
                                } catch (ActivityNotFoundException e) {
                                    // Both failure cases are logged; a missing viewer app and any
                                    // other error each show their own toast.
                                    LogUtils.crashlyticsLog(e);
                                    Ui.toast(context, R.string.file_preview_not_supported);
                                } catch (Exception e) {
                                    LogUtils.crashlyticsLog(e);
                                    Ui.toast(context, R.string.file_preview_error);
                                }
                            } else {
                                Ui.toast(context, R.string.file_doesnt_exist_on_phone);
                            }
                        }
                    });
                } else {
                    // open file in browser
                    fileNameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Any app that handles web links may take this intent, so it carries
                            // no credentials.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/s/files/" + file.serverUUID));
                            context.startActivity(intent);
                        }
                    });
                }
            }

            fileNameView.setTag(file);
        }
    }

    /**
     * Resolves the picker id into an attachment type through ChatViewFragment. The result
     * "attach_gallery" is re-derived from the file path and mapped to a video, image or audio
     * content type. A null or unmapped gallery type returns without adding anything.
     */
    private void attached(int attachId, String filePath, final Context context, final LinearLayout container, final GridLayout imageContainer) {
        String attachmentType = ChatViewFragment.getAttachmentType(attachId);
        if ("attach_gallery".equals(attachmentType)) {
            // user select an image from gallery
            attachmentType = ChatViewFragment.getAttachmentTypeOfGallery(filePath);
            if (attachmentType == null) {
                return;
            } else {
                // map the gallery type to the message content type
                if (MessageContentType.VIDEO.value().equals(attachmentType)) {
                    attachmentType = MessageContentType.VIDEO.value();
                } else if ("image".equals(attachmentType)) {
                    attachmentType = MessageContentType.IMAGE.value();
                } else if ("audio".equals(attachmentType)) {
                    attachmentType = MessageContentType.AUDIO.value();
                } else {
                    return;
                }
            }
        }

        // Size is checked again here; a file at or above the limit is skipped without any message.
        File imageFile = new File(Uri.parse(filePath).getPath());
        Log.i("Temp", "Size: " + imageFile.length());
        // 30 MB limit
        if (imageFile.length() < AttachmentUtils.MAX_ALLOWED_FILE_SIZE) {
            Timber.d(" ---> attachment Type : " + attachmentType);
            final UploadableAttachment file = new UploadableAttachment();
            file.local_uuid = Utils.generateGUID();
            file.type = attachmentType;
            file.filePath = filePath;
            //Set height and width
            Size size = Ui.getBitmapHeightWidth(filePath);
            // Width and height are set only when the path can be read as a bitmap; otherwise they
            // keep their defaults.
            if (size != null) {
                file.height = size.height;
                file.width = size.width;
            }
            // The list is created lazily, on the first attachment.
            if (attachments == null) {
                attachments = new ArrayList<>();
            }
            attachments.add(file);

            // editable is passed as shouldValidate, matching how getView redraws the same list
            // later.
            addFileLabel(new File(filePath).getName(), context, container, imageContainer, file, shouldValidate);

            // update DB
            updateDB();
        }
    }

    /**
     * Returns null after showing an error when validation is on and the list is null or empty.
     * Otherwise the response carries the list, which can be null when validation is off.
     */
    @Override
    public CardResponse.Response getResponse() {
        CardResponse.UploadableAttachmentResponse response = null;
        if (shouldValidate && (attachments == null || attachments.size() == 0)) {
            showError("Cannot be empty");
        } else {
            response = new CardResponse.UploadableAttachmentResponse(title, uuid, type, attachments, position);
            response.shouldValidate = shouldValidate;
        }
        return response;
    }

    /**
     * Does nothing when the chat fragment is absent; the fragment shows the picker and later calls
     * back into the given callback.
     */
    private void attachFile(final Activity context, final FilePickerCallback filePickerCallback) {
        Fragment fragmentById = context.getFragmentManager().findFragmentByTag("chat_fragment");
        if (fragmentById instanceof ChatViewFragment) {
            ((ChatViewFragment) fragmentById).showFilePickerDialog(filePickerCallback);
        }
    }

    /**
     * Offers a two-item chooser: index 0 opens the camera picker and index 1 opens the gallery
     * picker. Nothing is shown when the chat fragment is absent.
     */
    private void attachImage(final Activity context, final ImagePickerCallback imagePickerCallback) {
        final Fragment fragmentById = context.getFragmentManager().findFragmentByTag("chat_fragment");
        if (fragmentById instanceof ChatViewFragment) {
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            CharSequence[] items = {"From Camera",
                    "From Gallery"};
            b.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        ((ChatViewFragment) fragmentById).showCameraImagePickerDialog(imagePickerCallback);
                    } else {
                        ((ChatViewFragment) fragmentById).showImagePickerDialog(imagePickerCallback);
                    }
                }
            });
            AlertDialog alertDialog = b.create();
            alertDialog.show();
        }
    }
}
