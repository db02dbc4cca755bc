package com.alrerel.android.pubnub;
import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import com.alrerel.android.AlrerelApp;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.events.ChatMessageStageChanged;
import com.alrerel.android.events.conversation.ConversationCreateFailureEvent;
import com.alrerel.android.events.conversation.ConversationCreateSuccessEvent;
import com.alrerel.android.model.CardResponse;
import com.alrerel.android.model.MessageAttachments;
import com.alrerel.android.model.MessageData;
import com.alrerel.android.model.cards.UploadableAttachment;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.request.model.ConversationRequest;
import com.alrerel.android.response.model.ConversationResponse;
import com.alrerel.android.response.model.UploadAttachmentResponse;
import com.alrerel.android.serializer.CardInputDeserializer;
import com.alrerel.android.utils.ImageUtils;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;

import de.greenrobot.event.EventBus;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;

import timber.log.Timber;

public class AlrerelMessengerService extends Service {
    private static final String TAG = AlrerelMessengerService.class.getName();

    /**
     * attachments and attachmentList must be parallel lists with the card response at position 0
     * in both. Each other entry is uploaded on its own, and the card is published only after the
     * last one receives a server UUID.
     */
    private void uploadCardResponseAttachments(final Conversation conversation, final ChatMessage msg, final List<Attachment> attachmentList, final List<MessageAttachments.Attachments> attachments) {
        final MessageAttachments.CardResponseAttachment cardResponseAttachment = (MessageAttachments.CardResponseAttachment)attachments.get(0);
        final Attachment cardResponseDBAttachment = attachmentList.get(0);
        // index is incremented before the card-response skip so it stays aligned with
        // attachmentList. For attachments [card, fileA, fileB], fileA gets index 1 and is paired
        // with attachmentList.get(1).
        int index = -1;
        for(MessageAttachments.Attachments attachment : attachments) {
            index++;
            String tempURI = null;
            Timber.d("!!! File Found: %s", attachment.getFile());
            // The card response itself is never uploaded; only its file inputs are.
            if (attachment instanceof MessageAttachments.CardResponseAttachment) {
                continue;
            }
            if (attachment != null && attachment instanceof MessageAttachments.File) {
                MessageAttachments.File fileAttachment = MessageAttachments.File.class.cast(attachment);
                // GIFs are left uncompressed. Other images and photos are recompressed into a
                // temporary file, which is uploaded as image/jpeg.
                if (!fileAttachment.getFile().endsWith("gif") && (fileAttachment.getType().equals(MessageContentType.IMAGE.value()) || fileAttachment.getType().equals(MessageContentType.PHOTO.value()))) {
                    tempURI = ImageUtils.compressImage(AlrerelMessengerService.this, fileAttachment.getFile());
                }
            }
            TypedFile typedFile = null;
            if (tempURI == null) {
                typedFile = new TypedFile(getMimeType(attachment), new File(attachment.getFile()));
            } else {
                typedFile = new TypedFile("image/jpeg", new File(tempURI));
            }
            final Attachment uploadingAttachment = attachmentList.get(index);
            Timber.e("!!! Uploading attachments in a loop");
            // tempURI is assigned twice and so cannot be captured by the callback; this final copy
            // can.
            final String tempFilePath = tempURI;
            AlrerelApp.getApi().sendAttachment(typedFile, new retrofit.Callback<UploadAttachmentResponse>() {
                @Override
                public void success(UploadAttachmentResponse uploadAttachmentResponse, Response response) {
                    Timber.e("!!! Attachment Uploaded Successfully...: %s", AlrerelMessengerService.this.mJsonParser.toJson(uploadAttachmentResponse));
                    if(uploadingAttachment.getConversation() == null) {
                        uploadingAttachment.setConversation(conversation);
                    }

                    // Only the temporary compressed copy is deleted. When nothing was compressed,
                    // tempFilePath is null and the user's original file is left in place.
                    if (tempFilePath != null) {
                        File tempFile = new File(tempFilePath);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    }
                        Attachment dbAttachment = ConversationManager.getInstance().updateAttachmentInfo(uploadingAttachment, 2, uploadAttachmentResponse);
                        // Store the server UUID of the uploaded file in the matching card input and persist the card response
                        outer:
                        for(CardResponse.Response response1 : cardResponseAttachment.cardResponse.response) {
                            if(response1 instanceof CardResponse.UploadableAttachmentResponse) {
                                CardResponse.UploadableAttachmentResponse uploadableAttachmentResponse = (CardResponse.UploadableAttachmentResponse) response1;
                                if(uploadableAttachmentResponse.attachments != null) {
                                    boolean isFound = false;
                                    for (UploadableAttachment uploadableAttachment : uploadableAttachmentResponse.attachments) {
                                        // Matching is by the local UUID, so the card input picks
                                        // up the server UUID and size that updateAttachmentInfo
                                        // just stored on this upload's row.
                                        if (uploadableAttachment.local_uuid.equals(dbAttachment.getUUID())) {
                                            uploadableAttachment.serverUUID = dbAttachment.getServerUuid();
                                            uploadableAttachment.size = dbAttachment.getSize();
                                            isFound = true;
                                            break;
                                        }
                                    }
                                    // The whole card response is re-serialized and saved on the
                                    // card-response row after each match. This keeps every
                                    // completed upload persisted even if a later one fails.
                                    if (isFound) {
                                        cardResponseDBAttachment.setInputs(CardInputDeserializer.gson.toJson(cardResponseAttachment.cardResponse));
                                        try {
                                            DBHelper.update(cardResponseDBAttachment);
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                        // This break leaves the outer loop over responses, not the
                                        // attachment loop, so it ends the search just as break
                                        // outer does below.
                                        break;
                                    }
                                }
                                // An uploadable response is never also a section, so the section
                                // checks are skipped.
                                continue;
                            }
                            if(response1 instanceof CardResponse.SectionResponse) {
                                CardResponse.SectionResponse firstSectionResponse = (CardResponse.SectionResponse) response1;
                                if(firstSectionResponse.sectionResponse != null) {
                                    for (CardResponse.Response response2 : firstSectionResponse.sectionResponse) {
                                        if (response2 instanceof CardResponse.SectionResponse) {
                                            CardResponse.SectionResponse secondSectionResponse = (CardResponse.SectionResponse) response2;
                                            if (secondSectionResponse.sectionResponse != null) {
                                                for(CardResponse.Response response3 : secondSectionResponse.sectionResponse) {
                                                    if(response3 instanceof CardResponse.UploadableAttachmentResponse) {
                                                        CardResponse.UploadableAttachmentResponse uploadableAttachmentResponse = (CardResponse.UploadableAttachmentResponse) response3;
                                                        if(uploadableAttachmentResponse.attachments != null) {
                                                            boolean isFound = false;
                                                            for (UploadableAttachment uploadableAttachment : uploadableAttachmentResponse.attachments) {
                                                                if (uploadableAttachment.local_uuid.equals(dbAttachment.getUUID())) {
                                                                    uploadableAttachment.serverUUID = dbAttachment.getServerUuid();
                                                                    uploadableAttachment.size = dbAttachment.getSize();
                                                                    isFound = true;
                                                                    break;
                                                                }
                                                            }
                                                            if (isFound) {
                                                                cardResponseDBAttachment.setInputs(CardInputDeserializer.gson.toJson(cardResponseAttachment.cardResponse));
                                                                try {
                                                                    DBHelper.update(cardResponseDBAttachment);
                                                                } catch (SQLException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                break outer;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        Timber.e("!!! Upload complete, publishing the message to pubnub...");
                        Timber.e("!!! Conversation: %s", conversation );
                        // This runs after every successful upload. checkAndPublishCardResponse
                        // returns early until all uploadable inputs carry a server UUID.
                        checkAndPublishCardResponse(msg, conversation, new ArrayList<Member>(conversation.getMembers()), cardResponseAttachment);
                        // Lets open views refresh using the newly assigned server UUID.
                        Intent intent = new Intent("com.alrerel.video.refresh");
                        intent.putExtra("serverUuid", dbAttachment.getServerUuid());
                        LocalBroadcastManager.getInstance(AlrerelMessengerService.this).sendBroadcast(intent);
                        Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageSaved());
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Timber.e(retrofitError, "!!! Error in uploading attachment " + msg);
                    // A single failed upload marks the whole card message with status 2 and stores
                    // it as failed. Uploads already started for the other files still continue.
                    if (msg != null) {
                        ConversationManager.getInstance().updateMessageSent(msg, 2);
                        ConversationManager.getInstance().storeFailedMessageAsync(msg.getConversation());
                    }
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageFailed());
                    // The message is read back from the manager so the posted event carries the
                    // stored state rather than the local msg instance.
                    ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(msg.getConversation().getUuid(), msg.getUuid());
                    EventBus.getDefault().post(new ChatMessageStageChanged(chatMessage, ""));
                }
            });
        }
    }

    // Publishes the card response only once every uploadable attachment in it has a server UUID
    private void checkAndPublishCardResponse(ChatMessage msg, Conversation conversation, ArrayList<Member> members, MessageAttachments.CardResponseAttachment cardResponseAttachment) {
        // A serverUUID of 0 means that input has not been uploaded yet; any such input stops
        // publishing. The walk mirrors the search in uploadCardResponseAttachments: top level,
        // then two section levels down.
        for(CardResponse.Response response : cardResponseAttachment.cardResponse.response) {
            if(response instanceof CardResponse.UploadableAttachmentResponse) {
                CardResponse.UploadableAttachmentResponse uploadableAttachmentResponse = (CardResponse.UploadableAttachmentResponse) response;
                if(uploadableAttachmentResponse.attachments != null) {
                    for (UploadableAttachment uploadableAttachment : uploadableAttachmentResponse.attachments) {
                        if (uploadableAttachment.serverUUID == 0) {
                            return;
                        }
                    }
                }
                continue;
            }
            if(response instanceof CardResponse.SectionResponse) {
                CardResponse.SectionResponse firstSectionResponse = (CardResponse.SectionResponse) response;
                if(firstSectionResponse.sectionResponse != null) {
                    for (CardResponse.Response response2 : firstSectionResponse.sectionResponse) {
                        if (response2 instanceof CardResponse.SectionResponse) {
                            CardResponse.SectionResponse secondSectionResponse = (CardResponse.SectionResponse) response2;
                            for(CardResponse.Response response3 : secondSectionResponse.sectionResponse) {
                                if(response3 instanceof CardResponse.UploadableAttachmentResponse) {
                                    CardResponse.UploadableAttachmentResponse uploadableAttachmentResponse = (CardResponse.UploadableAttachmentResponse) response3;
                                    if(uploadableAttachmentResponse.attachments != null) {
                                        for (UploadableAttachment uploadableAttachment : uploadableAttachmentResponse.attachments) {
                                            if (uploadableAttachment.serverUUID == 0) {
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The first attachment of the message is taken as the card-response attachment, matching
        // position 0 used when uploading.
        publishToServer(msg, conversation, members, (Attachment) msg.getAttachmentsAsList().get(0));
    }

    /**
     * Every file in attachments is uploaded separately. Each success records its response on the
     * same attachmnt and calls publishToServer for msg.
     */
    private void uploadAttachments(final Conversation conversation, final ChatMessage msg, final Attachment attachmnt, final List<MessageAttachments.Attachments> attachments) {
        for(MessageAttachments.Attachments attachment : attachments) {
            String tempURI = null;
            Timber.d("!!! File Found: %s", attachment.getFile());
            if (attachment != null && attachment instanceof MessageAttachments.File) {
                MessageAttachments.File fileAttachment = MessageAttachments.File.class.cast(attachment);
                // Same compression rule as for card uploads: non-GIF images and photos go up as
                // temporary JPEGs.
                if (!fileAttachment.getFile().endsWith("gif") && (fileAttachment.getType().equals(MessageContentType.IMAGE.value()) || fileAttachment.getType().equals(MessageContentType.PHOTO.value()))) {
                    tempURI = ImageUtils.compressImage(AlrerelMessengerService.this, fileAttachment.getFile());
                }
            }
            TypedFile typedFile = null;
            if (tempURI == null) {
                typedFile = new TypedFile(getMimeType(attachment), new File(attachment.getFile()));
            } else {
                typedFile = new TypedFile("image/jpeg", new File(tempURI));
            }
            Timber.e("!!! Uploading attachments in a loop");
            final String tempFilePath = tempURI;
            AlrerelApp.getApi().sendAttachment(typedFile, new retrofit.Callback<UploadAttachmentResponse>() {
                @Override
                public void success(UploadAttachmentResponse uploadAttachmentResponse, Response response) {
                    Timber.e("!!! Attachment Uploaded Successfully...: %s", AlrerelMessengerService.this.mJsonParser.toJson(uploadAttachmentResponse));
                    if (attachmnt.getConversation() == null) {
                        attachmnt.setConversation(conversation);
                    }

                    if (tempFilePath != null) {
                        File tempFile = new File(tempFilePath);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    }
                    Attachment dbAttachment = ConversationManager.getInstance().updateAttachmentInfo(attachmnt, 2, uploadAttachmentResponse);
                    Timber.e("!!! Upload complete, publishing the message to pubnub...");
                    Timber.e("!!! Conversation: %s", conversation );
                    publishToServer(msg, conversation, new ArrayList<Member>(conversation.getMembers()),dbAttachment);
                    Intent intent = new Intent("com.alrerel.video.refresh");
                    intent.putExtra("serverUuid", dbAttachment.getServerUuid());
                    LocalBroadcastManager.getInstance(AlrerelMessengerService.this).sendBroadcast(intent);
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageSaved());
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Timber.e(retrofitError, "!!! Error in uploading attachment " + msg);
                    if (msg != null) {
                        ConversationManager.getInstance().updateMessageSent(msg, 2);
                        ConversationManager.getInstance().storeFailedMessageAsync(msg.getConversation());
                    }
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageFailed());
                    ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(msg.getConversation().getUuid(), msg.getUuid());
                    EventBus.getDefault().post(new ChatMessageStageChanged(chatMessage, ""));
                }
            });
        }
    }

    /**
     * Retry path for a single stored attachment.
     */
    private void uploadAttachments(final Conversation conversation, final ChatMessage msg, final Attachment attachment) {
        Timber.d("!!! About to upload the attachment to the server");
        String tempURI = null;
        if (attachment != null) {
            Timber.d("Attachment: Try Count = " + attachment.getTryCount());
            // tryCount values 0, 1 and 2 pass and are bumped to 1, 2 and 3, so at most three
            // attempts are made. After that the method returns silently.
            if (attachment.getTryCount() > 2) {
                return;
            }
            // The count is saved before the upload starts, so an attempt still counts if the
            // upload never reports back.
            attachment.setTryCount(attachment.getTryCount() + 1);
            ConversationManager.getInstance().updateAttachment(attachment);
            Timber.d("!!! Attachment uri: %s", attachment.getAttachmentUri());
            // Resets the sent status to 0 and refreshes the UI so the message no longer shows as
            // failed while retrying.
            ConversationManager.getInstance().updateMessageSent(msg, 0);
            Timber.e("!!! Reset message sent status...");
            Ui
                    .sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageSaved());

            TypedFile typedFile;
            try {
                String fileURI = attachment.getLocalUri();
                String mimeType = Utils.getAttachmentTypeOfGallery(attachment.getLocalUri(), attachment.getAttachmentType());
                LogUtils.d(TAG, "Retry File: " + fileURI + " , " + mimeType);
                // GIFs keep their detected mime type and original file so animation is not lost to
                // JPEG compression.
                if (mimeType.toLowerCase().contains("gif")) {
                } else if (attachment.getAttachmentType().equals(MessageContentType.PHOTO.value()) || attachment.getAttachmentType().equals(MessageContentType.IMAGE.value())) {
                    mimeType = "image/jpeg";
                    fileURI = ImageUtils.compressImage(AlrerelMessengerService.this, attachment.getLocalUri());
                    tempURI = fileURI;
                }
                // A "video/jpg" type is sent as video/mp4.
                if(mimeType.equals("video/jpg")) {
                    mimeType = "video/mp4";
                }
                typedFile = new TypedFile(mimeType, new File(fileURI));
            } catch (NullPointerException ne) {
                if (attachment != null && attachment.getLocalUri() != null) {
                    LogUtils.crashlyticsLog("uploadAttachments", attachment.getLocalUri());
                }
                LogUtils.crashlyticsLog("uploadAttachments", "Exception in mime type determination");

                LogUtils.crashlyticsLog(new Exception("Ignore EXP: For Debugging"));

                Timber.e("!!! Exception in mime type determination", ne);
                return;
            }
            Timber.d("!!! Typed File: %s Mime Type: %s", typedFile.fileName(), typedFile.mimeType());

            // Copied to a final so the callback can delete the compressed temporary file after
            // upload.
            final String tempFilePath = tempURI;

            AlrerelApp.getApi().sendAttachment(typedFile, new retrofit.Callback<UploadAttachmentResponse>() {
                @Override
                public void success(UploadAttachmentResponse uploadAttachmentResponse, Response response) {
                    Timber.e("!!! Attachment Uploaded Successfully...: %s", AlrerelMessengerService.this.mJsonParser.toJson(uploadAttachmentResponse));
                    if(attachment.getConversation() == null) {
                        attachment.setConversation(conversation);
                    }

                    if (tempFilePath != null) {
                        File _fileDelete = new File(tempFilePath);
                        if (_fileDelete.exists()) {
                            _fileDelete.delete();
                        }
                    }
                    Attachment _dbatachment = ConversationManager.getInstance().updateAttachmentInfo(attachment, 2, uploadAttachmentResponse);
                    Timber.e("!!! Upload complete, publishing the message to pubnub...");
                    Timber.e("!!! Conversation: %s", conversation );
                    Timber.e("!!! Attachment: %s", _dbatachment );
                    publishToServer(msg, conversation, new ArrayList(conversation.getMembers()), _dbatachment);
                    Intent _intent = new Intent("com.alrerel.video.refresh");
                    _intent.putExtra("serverUuid",_dbatachment.getServerUuid());
                    Ui.sendBroadcast(AlrerelMessengerService.this, _intent);
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageSaved());
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Timber.e(retrofitError, "---Error in uploading attachment " + msg);
                    if (msg != null) {
                        ConversationManager.getInstance().updateMessageSent(msg, 2);
                        ConversationManager.getInstance().storeFailedMessageAsync(msg.getConversation());
                    }
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageFailed());
                    ChatMessage chatMessage = ConversationManager.getInstance().getMessageForView(msg.getConversation().getUuid(), msg.getUuid());
                    EventBus.getDefault().post(new ChatMessageStageChanged(chatMessage, ""));
                }
            });
        }
    }

    /**
     * Creates the conversation on the server first. The pending last message is sent only after
     * the server assigns its identity.
     */
    private void createServerConversation(final Conversation conversation, final MessageData data) {
        AlrerelApp.getApi().createConversation(ConversationRequest.create(conversation, data), new retrofit.Callback<ConversationResponse>() {
            @Override
            public void success(ConversationResponse conversationResponse, Response response) {
                Timber.d("SUCCESS RESPONSE FOR CREATE CONV " + data.hasGroupAvatar());
                if ( conversationResponse != null && conversationResponse.getConversation() != null ) {
                    // The server mode value is normalized with parseBooleanToOneZero before the
                    // conversation is saved locally.
                    conversationResponse.getConversation().setMode(Utils.parseBooleanToOneZero(conversationResponse.getConversation().getMode()));
                }
                Conversation _conv = ConversationManager.getInstance().updateConversationServerInfo(conversationResponse);
                EventBus.getDefault().post(new ConversationCreateSuccessEvent(_conv));
                List<Member> memberList = new ArrayList(_conv.getMembers());
                ChatMessage msg = _conv.getLastMessage();
                // Dispatch order matters. Local files must be uploaded before publishing, while
                // attachments that need no upload go straight to publishToServer. With no last
                // message, only a sent broadcast is needed.
                if (msg == null) {
                    Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageSent());
                } else if(data.hasUploadableAttachments()) {
                    uploadAttachments(_conv, msg, _conv.getLastMessage().getLastAttachment(), data.getAttachments());
                } else if (data.hasAttachments()) {
                    publishToServer(msg, _conv, memberList, _conv.getLastMessage().getLastAttachment());
                } else {
                    publishToServer(msg, _conv, memberList, null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Timber.e(error, "Error in creating conversation");

                // The pending message is marked with status 2 so it shows as failed.
                if(conversation.getLastMsg() != null) {
                    ConversationManager.getInstance().updateMessageSent(conversation.getLastMessage(), 2);
                }

                Ui.sendBroadcast(AlrerelMessengerService.this, IntentFactory.messageFailed());
                ConversationManager.getInstance().storeFailedMessageAsync(conversation);
                // The defaults -1 and the generic text remain when there is no HTTP response, for
                // example on a network error.
                int errorCode = -1;
                String errorMessage = "Unknown error while creating conversation.";
                if (error != null) {
                    if (error.getResponse() != null) {
                        errorCode = error.getResponse().getStatus();
                        try {
                            // Expects a body like {"errors":{"members":["text"]}} and uses the
                            // first members entry. Any parse or cast failure keeps the generic
                            // message.
                            TypedByteArray body = (TypedByteArray) error.getResponse().getBody();
                            String jsonStr = new String(body.getBytes());
                            JSONObject errorJson = new JSONObject(jsonStr);
                            errorMessage = (String)errorJson.getJSONObject("errors").getJSONArray("members").get(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

                // On HTTP 422 the local conversation is deleted. This happens after
                // storeFailedMessageAsync, and the failure event still carries the conversation
                // object.
                if(errorCode == 422) {
                    ConversationManager.getInstance().deleteConversation(conversation.getId(), null);
                }

                Timber.d(errorCode + " "+ errorMessage);
                EventBus.getDefault().post(new ConversationCreateFailureEvent(conversation, errorCode, errorMessage));
            }
        });
    }

}
