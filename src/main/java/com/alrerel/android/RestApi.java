/*
 * Declares the Retrofit 1 contract for the app's HTTP calls, covering sign-up and activation,
 * invitations, file upload, conversations and their members, messages and contacts. It also covers
 * users, devices, broadcasts, bots, company data and place search. A RestAdapter turns the
 * interface into a proxy, and each path is resolved against that adapter's endpoint. Methods whose
 * last parameter is a Callback return void and run asynchronously; the others block the calling
 * thread and return the converted body or throw RetrofitError. Several endpoints appear twice,
 * either as async and blocking forms or as different request or response types on one path.
 */
package com.alrerel.android;

import com.alrerel.android.model.PhoneVerificationRequest;
import com.alrerel.android.model.PlacesList;
import com.alrerel.android.model.UserPresenceInfo;
import com.alrerel.android.network.request.SendMessageRequest;
import com.alrerel.android.network.response.ActivateResponse;
import com.alrerel.android.network.response.AllContactsResponse;
import com.alrerel.android.request.model.AddMemberRequest;
import com.alrerel.android.request.model.AlienUserMessageRequest;
import com.alrerel.android.request.model.ContactRequestWrapper;
import com.alrerel.android.request.model.ConversationRequest;
import com.alrerel.android.request.model.ConversationUpdateRequest;
import com.alrerel.android.request.model.DeleteContactRequest;
import com.alrerel.android.request.model.DeviceInfoRequest;
import com.alrerel.android.request.model.EmailActivationRequest;
import com.alrerel.android.request.model.EmailInviteRequest;
import com.alrerel.android.request.model.EmailPinRequest;
import com.alrerel.android.request.model.EmailVerifyRequest;
import com.alrerel.android.request.model.PinActivationRequest;
import com.alrerel.android.request.model.ReadCardRequest;
import com.alrerel.android.request.model.RemoveMemberRequest;
import com.alrerel.android.request.model.SignUpPhoneRequest;
import com.alrerel.android.response.model.AddMemberResponse;
import com.alrerel.android.response.model.AvatarOnlyContactsResponse;
import com.alrerel.android.response.model.BotsResponse;
import com.alrerel.android.response.model.BroadcastCardResponse;
import com.alrerel.android.response.model.CompanyBotsResponse;
import com.alrerel.android.response.model.CompanyContactsCountResponse;
import com.alrerel.android.response.model.ContactSyncResponseWrapper;
import com.alrerel.android.response.model.ConversationResponse;
import com.alrerel.android.response.model.ConversationUnMuteResponse;
import com.alrerel.android.response.model.ConversationUpdateResponse;
import com.alrerel.android.response.model.DeviceInitBroadcastResponse;
import com.alrerel.android.response.model.DeviceInitializationResponse;
import com.alrerel.android.response.model.FormSubmissionResponse;
import com.alrerel.android.response.model.Invitations;
import com.alrerel.android.response.model.LeaveConversationResponse;
import com.alrerel.android.response.model.MessageHistoryResponse;
import com.alrerel.android.response.model.NewAlrerelMemberResponse;
import com.alrerel.android.response.model.OwnConversationsResponse;
import com.alrerel.android.response.model.SignUpResponse;
import com.alrerel.android.response.model.SuccessResponse;
import com.alrerel.android.response.model.UpdateUserInfoResponse;
import com.alrerel.android.response.model.UploadAttachmentResponse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.RestMethod;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedString;

public interface RestApi {

    /**
     * signUp and verifyPhone post to the same path and differ only in the body class the converter
     * serializes.
     */
    @POST("/sign_ups.json")
    void signUp
            (@Body SignUpPhoneRequest signupPhoneRequest, Callback<SignUpResponse> callback);

    @POST("/sign_ups.json")
    void verifyPhone
            (@Body EmailVerifyRequest signupPhoneRequest, Callback<SignUpResponse> callback);

    /**
     * emailActivation and accountActivation share this path with different body classes, while
     * emailActivationV1 sends the emailActivation body to the /v1 path.
     */
    @POST("/sign_ups/activate.json")
    void emailActivation(@Body EmailActivationRequest emailActivationRequest, Callback<ActivateResponse> callback);

    @POST("/v1/email_sign_ups/activate.json")
    void emailActivationV1(@Body EmailActivationRequest emailActivationRequest, Callback<ActivateResponse> callback);

    @POST("/sign_ups/activate.json")
    void accountActivation(@Body PinActivationRequest emailActivationRequest, Callback<ActivateResponse> callback);

    /**
     * The whole list is serialized as one body, so several invitations go out in a single request.
     */
    @POST("/invitations.json")
    void sendInviteToContact
            (@Body List<EmailInviteRequest> emailInviteRequest, Callback<Invitations> callback);

    /**
     * The file travels as the multipart part named data, and TypedFile supplies both its bytes and
     * its MIME type.
     */
    @Multipart
    @POST("/files.json")
    void sendAttachment(@Part("data") TypedFile fileUrl, Callback<UploadAttachmentResponse> callback);

    /**
     * Retrofit 1 omits null parts, so a caller can change the name, description or avatar alone;
     * the String parts are wrapped as plain text parts.
     */
    @PATCH("/conversations/{uuid}.json")
    @Multipart
    void updateConversationData(@Path("uuid") String conversationId,
                        @Part("conversation[name]") String title,
                        @Part("conversation[description]") String description,
                        @Part("conversation[avatar]") TypedFile avatar,
                        Callback<SuccessResponse> responseCallback
    );


    /**
     * The map lets the caller choose the name of the top-level field that wraps the request
     * object.
     */
    @PUT("/conversations/{uuid}/add_members.json")
    void addMemberToConversation
            (@Path("uuid") String conversationId, @Body Map<String, AddMemberRequest> addMemberRequest,
             Callback<AddMemberResponse> callback);

    @PUT("/conversations/{uuid}/remove_members.json")
    void removeMemberToConversation
            (@Path("uuid") String conversationId, @Body Map<String, RemoveMemberRequest> addMemberRequest,
             Callback<SuccessResponse> callback);


    /**
     * The pin, unpin, leave, mute and unmute calls each PUT a String body that goes through the
     * adapter's converter like any other body, and the uuid in the path picks the conversation.
     */
    @PUT("/conversations/{uuid}/pin.json")
    void pinConversation
            (@Path("uuid") String conversationId, @Body String object, Callback<SuccessResponse> callback);

    @PUT("/conversations/{uuid}/unpin.json")
    void unPinConversation
            (@Path("uuid") String conversationId, @Body String object, Callback<SuccessResponse> callback);


    @PUT("/conversations/{uuid}/leave.json")
    void leaveConversation
            (@Path("uuid") String conversationId, @Body String object,
             Callback<LeaveConversationResponse> callback);


    @PUT("/conversations/{uuid}/mute.json")
    void muteConversation
            (@Path("uuid") String conversationId, @Body String object, Callback<SuccessResponse> callback);

    @PUT("/conversations/{uuid}/unmute.json")
    void unMuteConversation
            (@Path("uuid") String conversationId, @Body String object,
             Callback<ConversationUnMuteResponse> callback
            );

    /**
     * This call sends only the avatar part to the same path that updateConversationTitle updates
     * with a JSON body.
     */
    @Multipart
    @PUT("/conversations/{uuid}.json")
    void addGroupAvatar
            (@Path("uuid") String conversationId,
             @Part("conversation[avatar]") TypedFile avatar, Callback<SuccessResponse> callback);

    @POST("/conversations.json")
    void createConversation
            (@Body Map<String, ConversationRequest> request,
             Callback<ConversationResponse> callback);

    /**
     * This blocking overload returns the ConversationResponse directly and throws RetrofitError on
     * failure instead of calling back.
     */
    @POST("/conversations.json")
    ConversationResponse createConversation(@Body Map<String, ConversationRequest> request);

    /**
     * The caller supplies the conversation uuid here. The receivers list is neither a String nor a
     * TypedOutput, so the adapter's converter turns it into a single part.
     */
    @Multipart
    @POST("/conversations.json")
    void createConversationMultipart(@Part("conversation[uuid]") String uuid,
                        @Part("conversation[name]") String title,
                        @Part("conversation[description]") String description,
                        @Part("conversation[avatar]") TypedFile avatar,
                        @Part("conversation[mode]") String mode,
                        @Part("receivers") List<AlienUserMessageRequest.Receiver> receivers,
                        Callback<ConversationResponse> callback);

    /**
     * The callback receives the raw Response, so it reads the status and body itself; the blocking
     * overload posts a different request class to the /v1 path.
     */
    @POST("/messages.json")
    void sendMessage(@Body AlienUserMessageRequest request, Callback<Response> callback);

    @POST("/v1/messages.json")
    Response sendMessage(@Body SendMessageRequest request);

    /**
     * timetoken is a boxed Long, and Retrofit 1 leaves a null query value out of the URL, so null
     * drops it; page and per_page are primitives and are always sent.
     */
    @GET("/v1/messages.json")
    MessageHistoryResponse getMessages(@Query("page") int page, @Query("per_page") int perPage, @Query("timetoken") Long timetoken);


    @POST("/contacts.json")
    void syncContacts(@Body ContactRequestWrapper contactRequestWrapper,
                      Callback<ContactSyncResponseWrapper> callback);

    @POST("/contacts.json")
    ContactSyncResponseWrapper syncContacts(@Body ContactRequestWrapper contactRequestWrapper);

    @PUT("/contacts/delete_all.json")
    DeleteContactRequest deleteContactSync(@Body DeleteContactRequest contactRequestWrapper);

    @PUT("/contacts/update_all.json")
    ContactSyncResponseWrapper updateContacts(@Body ContactRequestWrapper contactRequestWrapper);


    @POST("/phone_verifications/activate.json")
    public void phoneVerification(@Body PhoneVerificationRequest phoneVerificationRequest, Callback<ActivateResponse> callback);

    /**
     * This call targets the path without the .json suffix and sends the user data as a ready-made
     * TypedString part next to the avatar.
     */
    @PUT("/users/{id}")
    @Multipart
    void updateUserAvatar(@Path("id") Long id, @Part("user") TypedString user, @Part("user[avatar]") TypedFile avatar,
                          Callback<String> callback);

    @Multipart
    @PUT("/users/{id}.json")
    void updateUserInfo(@Path("id") Long id, @PartMap Map<String, String> args,  @Part("user[avatar]") TypedFile avatar, Callback<UpdateUserInfoResponse> callback);

    @PUT("/conversations/{uuid}.json")
    ConversationUpdateResponse updateConversationTitle(@Path("uuid") String id,
            @Body ConversationUpdateRequest conversationUpdateRequest);

    @GET("/users/{uuid}/presence.json")
    void getUserPresenceInformation(@Path("uuid")String uuid,Callback<UserPresenceInfo> callback);

    @GET("/conversations/{uuid}.json")
    void getConversationDetails(@Path("uuid")String uuid,Callback<ConversationResponse> responseCallback);

    @GET("/conversations/{uuid}.json")
    ConversationResponse getConversationDetails(@Path("uuid")String uuid);

    /**
     * per_page=1000 is fixed in the path and no page is sent; the overload further down takes both
     * values from the caller for paging.
     */
    @GET("/conversations.json?per_page=1000")
    DeviceInitializationResponse deviceInitialization();

    /**
     * The response body must convert straight into a double, so the adapter's converter has to
     * read a bare number rather than an object.
     */
    @GET("/system/time.json")
    double getSystemTime();

    @GET("/conversations.json")
    DeviceInitializationResponse deviceInitialization(@Query("page") long page, @Query("per_page") long perPage);

    /**
     * This makes the same request as the paged deviceInitialization but returns the unconverted
     * Response, so the caller parses the body itself.
     */
    @GET("/conversations.json")
    Response newDeviceInitialization(@Query("page") long page, @Query("per_page") long perPage);

    /**
     * Per-conversation history is told apart from the /v1/messages.json overload by its uuid path
     * and its lack of a timetoken.
     */
    @GET("/conversations/{uuid}/messages.json")
    MessageHistoryResponse getMessages
            (@Path("uuid")String uuid,@Query("page")int page, @Query("per_page") int perPage);

    /**
     * with_owner is written as true or false and mode as given, and a null mode is left out of the
     * URL.
     */
    @GET("/v1/conversations.json")
    DeviceInitializationResponse getGroupAdmins(@Query("page") long page,
                                                @Query("per_page") long perPage,
                                                @Query("with_owner") boolean with_owner,
                                                @Query("mode") String mode);

    /**
     * The reply is converted to a plain Object, so callers get no typed fields from it.
     */
    @PUT("/devices/register_version.json")
    void updateVersion(@Body DeviceInfoRequest deviceInfoRequest, Callback<Object> callback);

    @PUT("/broadcast/cards/bulk_read.json")
    void acknowledgeReadCards(@Body ReadCardRequest deviceInfoRequest, Callback<SuccessResponse> callback);

    @GET("/users/buddies_with_avatar.json")
    AvatarOnlyContactsResponse fetchAvatarOnlyContacts(@Query("page") long page, @Query("per_page") long perPage);

    @GET("/v1/conversations/owned.json")
    OwnConversationsResponse fetchOwnConversations(@Query("page") long page, @Query("per_page") long perPage);

    @GET("/broadcast/senders.json")
    DeviceInitBroadcastResponse fetchBroadcastSenders(@Query("page") long page, @Query("per_page") long perPage);

    @GET("/broadcast/senders/{uuid}/cards.json")
    BroadcastCardResponse fetchBroadcastCards(@Path("uuid") String uuid, @Query("page") long fromPage, @Query("per_page") long max);

    /**
     * getBots and getCompanyBots issue identical requests and differ only in the class the body is
     * converted into.
     */
    @GET("/bots.json")
    BotsResponse getBots(@Query("page") long fromPage, @Query("per_page") long max);

    @GET("/bots.json")
    CompanyBotsResponse getCompanyBots(@Query("page") long fromPage, @Query("per_page") long max);

    @GET("/company/{company_id}/stats.json")
    CompanyContactsCountResponse getCompanyContactsCount(@Path("company_id") String companyId);    


    /**
     * This posts to the same /v1 messages path as the blocking sendMessage; if the TypedInput also
     * implements TypedOutput, its bytes and MIME type go out unconverted.
     */
    @POST("/v1/messages.json")
    void submitForm(@Body TypedInput typedInput, Callback<FormSubmissionResponse> callback);

    /**
     * With per_page fixed at 100 in the path and no page parameter, this call fetches one page of
     * at most 100 contacts.
     */
    @GET("/contacts.json?per_page=100")
    void getAlrerelContacts(Callback<NewAlrerelMemberResponse> callback);

    /**
     * The async form sends no page and passes per_page as a boxed Long that null drops from the
     * URL; the blocking form below always sends page and per_page.
     */
    @GET("/company/{id}/users.json")
    void syncCompanyUsers(@Path("id")Long id, @Query("per_page") Long perPage, Callback<AllContactsResponse> callback);

    @GET("/company/{id}/users.json")
    AllContactsResponse syncCompanyUsers(@Path("id") long id, @Query("page") long fromPage, @Query("per_page") long max);

    /**
     * Both resend calls hit the same path, one with a phone body and one with an email body.
     */
    @POST("/sign_ups/resend.json")
    void resendPhonePin(@Body SignUpPhoneRequest signUpPhoneRequest, Callback<SignUpResponse> callback);

    @POST("/sign_ups/resend.json")
    void resendEmailPin(@Body EmailPinRequest signUpPhoneRequest, Callback<SignUpResponse> callback);

    /**
     * These search paths have no .json suffix and carry the key as a query parameter, so they
     * resolve against whatever endpoint the adapter building the proxy uses; sensor is written as
     * true or false.
     */
    @GET("/search/json")
    void searchPlacesWithKeyword(@Query("sensor") boolean arg1, @Query("key") String key,
            @Query("keyword") String encodedKeyword, @Query("location") String location,
            @Query("radius") String radius, Callback<PlacesList> callback);

    @GET("/search/json")
    void searchNearByPlaces(@Query("location") String queryLocation,@Query("radius") String queryRadius, @Query("key") String queryKey, Callback<PlacesList> callback);

    @GET("/textsearch/json")
    void searchPlacesTextSearch(@Query("query") String query, @Query("key") String key, Callback<PlacesList> callback);

    // HTTP DELETE that carries a request body
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @RestMethod(value = "DELETE", hasBody = true)
    @interface CONTACTDELETE {
        String value();
    }



}
