/*
 * Declares the Retrofit endpoints the app posts to, one method per server action, covering account
 * settings, friends, support topics, messages, device tokens, calls and call-time balance.
 * Retrofit generates the implementation, and each method only builds a Call: nothing goes over the
 * network until the caller runs execute or enqueue on it. Most methods send their arguments as
 * form-encoded fields, two send multipart bodies, and one sends no fields at all. Every method
 * except AllTopicTitles expects an NCommonObject reply, so callers can share one parsing path for
 * responses.
 */
package com.dorvira.android.api;

import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NTopicTitle;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiService {

    /**
     * Prefixed to every relative path below, and resolved against the base URL the Retrofit
     * instance is built with; it must stay a compile-time constant because annotation values
     * require one.
     */
    String api_version = "apisv2/";

    @FormUrlEncoded
    @POST(api_version + "users/acc_close")
    Call<NCommonObject> SettingAccountClose(
            @Field("s_userid") int userid
    );

    @FormUrlEncoded
    @POST(api_version + "users/acc_name_update")
    Call<NCommonObject> SettingNameReset(
            @Field("s_userid") int userid,
            @Field("s_name") String name
    );

    @FormUrlEncoded
    @POST(api_version + "users/acc_pwd_update")
    Call<NCommonObject> SettingPasswordReset(
            @Field("s_userid") int userid,
            @Field("s_oldpwd") String oldpwd,
            @Field("s_newpwd") String newpwd
    );

    @FormUrlEncoded
    @POST(api_version + "users/acc_profiles_devices")
    Call<NCommonObject> SettingAccountGetProfilesDevices(
            @Field("s_userid") int userid
    );

    /**
     * s_type is a bare int whose meaning is agreed with the server; the same key also appears in
     * SettingInviteFriendEmailphone and Signup.
     */
    @FormUrlEncoded
    @POST(api_version + "users/acc_profile_add")
    Call<NCommonObject> SettingAccountAddEmailphone(
            @Field("s_userid") int userid,
            @Field("s_profile") String profile,
            @Field("s_type") int type
    );

    @FormUrlEncoded
    @POST(api_version + "users/acc_profile_remove")
    Call<NCommonObject> SettingAccountRemoveProfile(
            @Field("s_userid") int userid,
            @Field("s_profile") String profile
    );

    @FormUrlEncoded
    @POST(api_version + "users/acc_profile_tokenverify")
    Call<NCommonObject> SettingAccountProfileVerify(
            @Field("s_userid") int userid,
            @Field("s_profile") String profile
    );

    @FormUrlEncoded
    @POST(api_version + "users/acc_profile_primary")
    Call<NCommonObject> SettingAccountPrimaryReset(
            @Field("s_userid") int userid,
            @Field("s_profile") String profile
    );

    @FormUrlEncoded
    @POST(api_version + "users/acc_avatar_update")
    Call<NCommonObject> SettingAccountAvatarReset(
            @Field("s_userid") int userid,
            @Field("s_avatar") int avatar
    );

    @FormUrlEncoded
    @POST(api_version + "users/setting_histime_update")
    Call<NCommonObject> SettingMessageRectractReset(
            @Field("s_userid") int userid,
            @Field("s_time") int time
    );

    @FormUrlEncoded
    @POST(api_version + "friends/get_blocked")
    Call<NCommonObject> SettingFriendGetBlocked(
            @Field("s_userid") int userid
    );

    @FormUrlEncoded
    @POST(api_version + "friends/get_unblocked")
    Call<NCommonObject> SettingFriendGetUnblocked(
            @Field("s_userid") int userid
    );

    @FormUrlEncoded
    @POST(api_version + "friends/add_by_profile")
    Call<NCommonObject> SettingAddFriendEmailphone(
            @Field("s_userid") int userid,
            @Field("s_profile") String profile
    );

    @FormUrlEncoded
    @POST(api_version + "friends/invite_by_profile")
    Call<NCommonObject> SettingInviteFriendEmailphone(
            @Field("s_userid") int userid,
            @Field("s_profile") String profile,
            @Field("s_type") int type
    );

    @FormUrlEncoded
    @POST(api_version + "friends/get_by_profile")
    Call<NCommonObject> GetCallFriendEmailphone(
            @Field("s_userid") int userid,
            @Field("s_profile") String profile
    );

    @FormUrlEncoded
    @POST(api_version + "friends/data_for_contacts")
    Call<NCommonObject> SettingGetContactFriends(
            @Field("s_userid")int userid
    );

    /**
     * Posts to the same friends/update path with the same three fields as MsgFriendUpdateRelation,
     * so the two methods produce identical requests for identical arguments.
     */
    @FormUrlEncoded
    @POST(api_version + "friends/update")
    Call<NCommonObject> SettingBlockReset(
            @Field("s_userid") int userid,
            @Field("s_friendid") int friendid,
            @Field("s_relation") int relation
    );

    @POST(api_version + "supports/get_topic_titles")
    Call<NTopicTitle> AllTopicTitles(
    );

    @FormUrlEncoded
    @POST(api_version + "supports/get_topic")
    Call<NCommonObject> SupportTopicDetail(
            @Field("s_topicid") int index
    );

    @FormUrlEncoded
    @POST(api_version + "supports/send_feedback")
    Call<NCommonObject> SupportSendFeedback(
            @Field("s_userid") int userid,
            @Field("s_feedback") String strFeedback
    );

    @FormUrlEncoded
    @POST(api_version + "messages/send_demo_msg")
    Call<NCommonObject> SupportSendDemoMessage(
            @Field("s_userid") int userid
    );

    @FormUrlEncoded
    @POST(api_version + "friends/update")
    Call<NCommonObject> MsgFriendUpdateRelation(
            @Field("s_userid") int userid,
            @Field("s_friendid") int friendid,
            @Field("s_relation") int relation
    );

    @FormUrlEncoded
    @POST(api_version + "messages/get_for_contacts")
    Call<NCommonObject> MsgGetAllFirends(
            @Field("s_userid") int userid
    );

    @FormUrlEncoded
    @POST(api_version + "messages/read_chats")
    Call<NCommonObject> MsgReadAll(
            @Field("s_userid") int userid,
            @Field("s_friendid") int friendid
    );

    @FormUrlEncoded
    @POST(api_version + "messages/get_chats")
    Call<NCommonObject> MsgGetChats(
            @Field("s_userid") int userid,
            @Field("s_friendid") int friendid,
            @Field("s_firstid") int firstid);

    @Multipart
    @POST(api_version + "messages/send")
    Call<NCommonObject> MsgSend(
            @Part("s_sender") int fromUserid,
            @Part("s_receiver") int toUserid,
            @Part("s_msg_text") String text,
            @Part("s_msg_type") int type,
            @Part("s_msg_thread") String timestamp,
            @Part MultipartBody.Part file);

    @FormUrlEncoded
    @POST(api_version + "messages/retract_all")
    Call<NCommonObject> MsgRetractAll(
            @Field("s_userid") int userid,
            @Field("s_friendid") int friendid);

    @FormUrlEncoded
    @POST(api_version + "messages/read")
    Call<NCommonObject> MsgRead(
            @Field("s_userid") int userid,
            @Field("s_msgid") int msgid);

    @FormUrlEncoded
    @POST(api_version + "messages/retract")
    Call<NCommonObject> MsgRetractOne(
            @Field("s_userid") int userid,
            @Field("s_msgid") int msgid);

    /**
     * The device is identified by token and type rather than by user id, and latitude and
     * longitude travel as strings, so the caller decides their number formatting.
     */
    @FormUrlEncoded
    @POST(api_version + "users/device_location_update")
    Call<NCommonObject> LocationUpdate(
            @Field("s_dev_token") String dev_token,
            @Field("s_dev_type") String dev_type,
            @Field("s_dev_lati") String dev_lati,
            @Field("s_dev_longi") String s_dev_longi
    );

    @FormUrlEncoded
    @POST(api_version + "users/device_fcmtoken_update")
    Call<NCommonObject> FcmTokenUpdate(
            @Field("s_dev_token") String dev_token,
            @Field("s_dev_type") String dev_type,
            @Field("s_fcm_token") String fcm_token
    );

    @FormUrlEncoded
    @POST(api_version + "users/getCallLog")
    Call<NCommonObject> getCallLog(
            @Field("s_userid") int userid
    );

    /**
     * The username goes out under s_profile, the same key used by the verification and
     * password-reset requests that follow.
     */
    @FormUrlEncoded
    @POST(api_version + "users/signup")
    Call<NCommonObject> Signup(
            @Field("s_name") String name,
            @Field("s_profile") String username,
            @Field("s_pwd") String password,
            @Field("s_type") int type
    );

    @FormUrlEncoded
    @POST(api_version + "users/tokenverify")
    Call<NCommonObject> UserVerificationRequest(
            @Field("s_profile") String username
    );

    @FormUrlEncoded
    @POST(api_version + "users/tokenpwd")
    Call<NCommonObject> UserPasswordResetRequest(
            @Field("s_profile") String username
    );

    /**
     * Sends seven fields in one request, tying the sign-in to a device token, type, name, push
     * token and info string; Signout later sends the same s_dev_token together with the user id.
     */
    @FormUrlEncoded
    @POST(api_version + "users/signin")
    Call<NCommonObject> Signin(
            @Field("s_profile") String username,
            @Field("s_pwd") String password,
            @Field("s_dev_token") String dev_token,
            @Field("s_dev_type") String dev_type,
            @Field("s_dev_name") String dev_name,
            @Field("s_push_token") String s_push_token,
            @Field("s_dev_info") String s_dev_info);

    @FormUrlEncoded
    @POST(api_version + "users/signout")
    Call<NCommonObject> Signout(
            @Field("s_userid") int userid,
            @Field("s_dev_token") String dev_token
    );

    @FormUrlEncoded
    @POST(api_version + "users/updateTwilioToken")
    Call<NCommonObject> updateTwilioToken(
            @Field("s_userid") int userid,
            @Field("s_dev_type") String dev_type
    );

    @FormUrlEncoded
    @POST(api_version + "users/getTwilioToken")
    Call<NCommonObject> GetTwilioToken(
            @Field("s_userid") int userid
    );

    @FormUrlEncoded
    @POST(api_version + "users/updateTwilioTokenForPhone")
    Call<NCommonObject> updateTwilioTokenForPhone(
            @Field("s_userid") int userid,
            @Field("s_dev_type") String dev_type
    );

    /**
     * The form key here is userid rather than the s_userid used by most endpoints; the annotation
     * string, not the parameter name, decides what is sent.
     */
    @FormUrlEncoded
    @POST(api_version + "users/getTwilioTokenForPhone")
    Call<NCommonObject> getTwilioTokenForPhone(
            @Field("userid") int userid
    );

    @FormUrlEncoded
    @POST(api_version + "users/getUserNameFromId")
    Call<NCommonObject> getUserNameFromId(
            @Field("s_userid") int userid
    );

    /**
     * to_userid is a String here, while createIncomingCall takes an int under the same key;
     * Retrofit writes both as text, so 42 and "42" look the same on the wire.
     */
    @FormUrlEncoded
    @POST(api_version + "messages/createOutgoingCall")
    Call<NCommonObject> createOutgoingCall(
            @Field("call_sid") String call_sid,
            @Field("from_userid") int from_userid,
            @Field("to_userid") String to_userid
    );

    @FormUrlEncoded
    @POST(api_version + "messages/updateOutgoingCallSID")
    Call<NCommonObject> updateOutgoingCallSID(
            @Field("call_sid") String call_sid,
            @Field("call_uid") int call_uid
    );

    /**
     * updateCallState and getCallState both key the call by call_uid, the same key
     * updateOutgoingCallSID sends alongside a call_sid.
     */
    @FormUrlEncoded
    @POST(api_version + "messages/updateCallState")
    Call<NCommonObject> updateCallState(
            @Field("call_uid") int call_uid,
            @Field("call_state") int call_state
    );

    @FormUrlEncoded
    @POST(api_version + "messages/getCallState")
    Call<NCommonObject> getCallState(
            @Field("call_uid") int call_uid
    );

    @FormUrlEncoded
    @POST(api_version + "messages/createIncomingCall")
    Call<NCommonObject> createIncomingCall(
            @Field("call_sid") String call_sid,
            @Field("from_userid") int from_userid,
            @Field("to_userid") int to_userid
    );

    /**
     * Shares the messages/send path with MsgSend but sends only sender, receiver and
     * s_call_thread, with none of the text, type or file parts.
     */
    @Multipart
    @POST(api_version + "messages/send")
    Call<NCommonObject> CallSend(
            @Part("s_sender") int fromUserid,
            @Part("s_receiver") int toUserid,
            @Part("s_call_thread") String timestamp);

    /**
     * Like topUpFeature, this uses the keys userid and duration without the s_ prefix the account
     * calls use.
     */
    @FormUrlEncoded
    @POST(api_version + "users/reduceRemain")
    Call<NCommonObject> reduceRemain(
            @Field("userid") int userId,
            @Field("duration") float remain_duration
    );



    //user options like subscription and top-up

    @FormUrlEncoded
    @POST(api_version + "users/subscribeMonthly")
    Call<NCommonObject> subscribeMonthly(
            @Field("s_userid") int userid
    );

    /**
     * subscribeMonthly and downgradeToFree take only the user id, so everything else about the
     * plan change is decided on the server side of the request.
     */
    @FormUrlEncoded
    @POST(api_version + "users/downgradeToFree")
    Call<NCommonObject> downgradeToFree(
            @Field("s_userid") int userid
    );

    /**
     * The float is written as text with Float.toString, so 90.5f is sent as "90.5" and 60f as
     * "60.0".
     */
    @FormUrlEncoded
    @POST(api_version + "users/topUpFeature")
    Call<NCommonObject> topUpFeature(
            @Field("userid") int userid,
            @Field("duration") float duration
    );

    /**
     * Sends the same s_userid key as the subscription calls, unlike the two duration-changing
     * calls above, which use userid.
     */
    @FormUrlEncoded
    @POST(api_version + "users/getDurationInformation")
    Call<NCommonObject> getDurationInformation(
            @Field("s_userid")int userid
    );

}
