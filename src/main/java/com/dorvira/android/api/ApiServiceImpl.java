/*
 * Builds one Retrofit client against BASE_URL and exposes each backend endpoint as a method that
 * returns an unexecuted Retrofit Call made by the ApiService proxy. The constructor stores its
 * arguments and runs initApiService, so the proxy exists before any getter is used. Each getter
 * forwards its arguments to the matching ApiService method; getMsgSendCall is the only one that
 * changes data, encoding the message text and reordering two arguments. Callers run the returned
 * Call themselves, for example through CallHelper, and a Retrofit Call can be executed only once,
 * so each request needs a fresh getter call.
 */
package com.dorvira.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvira.android.Utility.EncodingUtility;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NTopicTitle;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiServiceImpl {
    /**
     * Read once, when the class is loaded: the dorvira.api.url system property overrides the
     * default. Retrofit requires a base URL ending in a slash and resolves the relative endpoint
     * paths of ApiService against it, so a value without the trailing slash makes initApiService
     * throw.
     */
    public static final String BASE_URL = System.getProperty("dorvira.api.url", "https://chatservice.example/app/index.php/");
    Retrofit retrofit;
    /**
     * Retrofit proxy that every getter below delegates to; it is set only by initApiService, which
     * the constructor runs.
     */
    ApiService service;
    OkHttpClient httpClient;
    SharedPreferences sp;
    HttpLoggingInterceptor logging;
    SSLContext sslContext;
    Context mContext;

    /**
     * Passing null key managers selects the default key material. Any exception from getInstance
     * or init is caught and dropped, so in that case the method returns null rather than throwing.
     */
    public SSLContext initSSLContext () {
        SSLContext sslContext = null;
        try {
            // Uses the platform's default trust managers.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
        } catch (Exception e) {
        }
        return sslContext;
    }

    /**
     * Builds the chain in a fixed order: first the OkHttpClient, then Retrofit bound to that
     * client with Gson converting JSON bodies, then the ApiService proxy. Calling it again
     * replaces service, but Calls obtained earlier keep the client they were created with.
     */
    public void initApiService () {
        sslContext = initSSLContext();
        logging = (new HttpLoggingInterceptor()).setLevel(HttpLoggingInterceptor.Level.BODY);
        httpClient = new OkHttpClient.Builder()
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build();
        // create returns a dynamic proxy; an invalid annotation on an ApiService method is
        // reported only when that method is first invoked, not here.
        service = retrofit.create(ApiService.class);
    }

    /**
     * Each instance builds its own OkHttpClient and Retrofit, and it is ready to use as soon as
     * the constructor returns.
     */
    public ApiServiceImpl(Context context, SharedPreferences shpf) {
        sp = shpf;
        mContext = context;
        initApiService();
    }

    /**
     * Arguments are passed by position, in the parameter order of ApiService.Signup.
     */
    public Call <NCommonObject> getSignupCall(String name, String username,String password,int type){
        return service.Signup(name,username,password,type);
    }

    /**
     * All seven strings go to Signin unchanged and in the same order, so the device fields and the
     * push token travel in the same request as the credentials.
     */
    public Call <NCommonObject> getSigninCall(String username, String password,
                                              String dev_token, String dev_type, String dev_name, String push_token, String dev_info){
        return service.Signin(username,password,dev_token,dev_type,dev_name, push_token, dev_info);
    }

    /**
     * Latitude and longitude are passed as strings, so any number formatting is up to the caller;
     * no range check is made here.
     */
    public Call <NCommonObject> getUpdateLocationCall(String dev_token, String dev_type,
                                              String dev_lati, String dev_longi){
        return service.LocationUpdate(dev_token,dev_type,dev_lati,dev_longi);
    }
    public Call <NCommonObject> getUpdateFCMCall(String dev_token, String dev_type, String fcm_token){
        return service.FcmTokenUpdate(dev_token,dev_type,fcm_token);
    }
    /**
     * Unlike most getters in this class, which take only the user id, sign-out also carries a
     * device code alongside it.
     */
    public Call <NCommonObject> getSignoutCall(int userId, String devicecode){
        return service.Signout(userId, devicecode);
    }

    public Call <NCommonObject> getTwilioToken(int userId) {
        return service.GetTwilioToken(userId);
    }

    public Call <NCommonObject> getUserVerificationRequestCall( String userid){
        return service.UserVerificationRequest( userid);
    }

    public Call <NCommonObject> getPasswordResetRequestCall( String loginaddr){
        return service.UserPasswordResetRequest( loginaddr);
    }

    /**
     * The pattern for every setting getter: the int user id comes first, then the values to
     * change, all passed through untouched.
     */
    public Call <NCommonObject> getSettingNameResetCall( int userid,
                                                        String displayname){
        return service.SettingNameReset( userid,  displayname);
    }

    public Call <NCommonObject> getSettingPasswordResetCall( int userid,
                                                         String oldpassword,
                                                         String newpassword){
        return service.SettingPasswordReset( userid,  oldpassword,  newpassword);
    }

    public Call <NCommonObject> getSettingAvatarResetCall( int userid,
                                                             int avatarid){
        return service.SettingAccountAvatarReset( userid,  avatarid);
    }

    /**
     * type is forwarded as a bare int; nothing here restricts it to particular values.
     */
    public Call <NCommonObject> getSettingAccountAddEmailphoneCall( int userid,
                                                             String profile,
                                                             int type){
        return service.SettingAccountAddEmailphone( userid,  profile, type);
    }

    public Call <NCommonObject> getSettingAccountCloseCall( int userid){
        return service.SettingAccountClose( userid);
    }

    public Call <NCommonObject> getSecondProfileVerifyCall( int userid,
                                                        String profile){
        return service.SettingAccountProfileVerify( userid,  profile);
    }

    public Call <NCommonObject> getSettingAccountRemoveProfileCall(int userid,
                                               String userdevkey){
        return service.SettingAccountRemoveProfile( userid,  userdevkey);
    }


    public Call <NCommonObject> getSettingAccountPrimaryResetCall(int userid,
                                                               String userdevkey){
        return service.SettingAccountPrimaryReset( userid,  userdevkey);
    }


    public Call <NCommonObject> getSettingAccountGetProfilesDevices( int userid){
        return service.SettingAccountGetProfilesDevices( userid);
    }

    public Call <NCommonObject> getSettingAddFriendEmailphoneCall( int userid,
                                                                 String emailphone){
        return service.SettingAddFriendEmailphone( userid,  emailphone);
    }

    public Call <NCommonObject> getCallFriendEmailphoneCall( int userid,
                                                                   String emailphone){
        return service.GetCallFriendEmailphone( userid, emailphone);
    }

    /**
     * invitemode is forwarded as a bare int with no check here.
     */
    public Call <NCommonObject> getSettingInviteFriendEmailphoneCall( int userid,
                                                                   String inviteaddr,
                                                                   int invitemode){
        return service.SettingInviteFriendEmailphone( userid,  inviteaddr,  invitemode);
    }

    public Call <NCommonObject> getSettingContactFriendsCall( int userid){
        return service.SettingGetContactFriends( userid);
    }

    public Call <NCommonObject> getSettingBlockResetCall(int userid,
                                               int friendid, int relation){
        return service.SettingBlockReset( userid,  friendid,  relation);
    }

    public Call <NCommonObject> getSettingFriendGetBlockedCall( int userid){
        return service.SettingFriendGetBlocked( userid);
    }
    public Call <NCommonObject> getSettingFriendGetUnblockedCall( int userid){
        return service.SettingFriendGetUnblocked( userid);
    }
    /**
     * interval is passed through as an int; its unit and range are not checked in this class.
     */
    public Call <NCommonObject> getSettingMessageRectractResetCall( int userid,
                                                                 int interval){
        return service.SettingMessageRectractReset( userid,  interval);
    }

    /**
     * Keeps the ApiService method name as it stands, unlike most getters, which add a get prefix
     * and a Call suffix.
     */
    public Call <NCommonObject> getUserNameFromId(int frienduserid){
        return service.getUserNameFromId(frienduserid);
    }

    public Call <NCommonObject> getDurationInformation( int userid){
        return service.getDurationInformation(userid);
    }

    public Call <NCommonObject> subscribeMonthly( int userid) {
        return service.subscribeMonthly(userid);
    }

    public Call <NCommonObject> downgradeToFree( int userid) {
        return service.downgradeToFree(userid);
    }

    /**
     * hours is a float, so fractional amounts such as 0.5 reach topUpFeature unchanged; the same
     * holds for reduceRemain below.
     */
    public Call <NCommonObject> topUpFeature( int userid, float hours){
        return service.topUpFeature(userid, hours);
    }

    public Call <NCommonObject> reduceRemain( int userid, float hours){
        return service.reduceRemain(userid, hours);
    }

    public Call <NCommonObject> getTwilioTokenForPhone( int userid){
        return service.getTwilioTokenForPhone(userid);
    }

    /**
     * status is a free-form string; this method applies no check to it before sending.
     */
    public Call<NCommonObject> updateTwilioToken(int userid, String status){
        return service.updateTwilioToken(userid, status);
    }

    public Call<NCommonObject> updateTwilioTokenForPhone (int userid, String status) {
        return service.updateTwilioTokenForPhone(userid, status);
    }

    public Call<NCommonObject> getCallLog( int userid){
        return service.getCallLog(userid);
    }

    /**
     * Takes no arguments, and it is the only getter whose Call is typed to NTopicTitle rather than
     * NCommonObject.
     */
    public Call <NTopicTitle> getAllTopicTitlesCall(){
        return service.AllTopicTitles();
    }

    public Call <NCommonObject> getTopicDetailCall(int topicid){
        return service.SupportTopicDetail(topicid);
    }

    public Call <NCommonObject> getSupportSendFeedbackCall(int userid,
                                                          String content){
        return service.SupportSendFeedback(userid,  content);
    }

    public Call <NCommonObject> getSupportSendDemoMessageCall(int userid){
        return service.SupportSendDemoMessage(userid);
    }

    public Call <NCommonObject> getMsgGetAllFirendsCall(int userid){
        return service.MsgGetAllFirends(userid);
    }

    /**
     * firstid is forwarded as given, and its meaning for paging is decided by MsgGetChats.
     */
    public Call <NCommonObject> getMsgGetChatsCall(int userid,
                                                             int frienduserid, int firstid){
        return service.MsgGetChats(userid,  frienduserid,  firstid);
    }

    public Call <NCommonObject> getMsgSendCall(int userid,
                                               int frienduserid,
                                               String msgcontent, int msgtype,
                                               MultipartBody.Part attached,
                                               String msgthread){
        // Only the message text is changed: the caller passes it plain, and MsgSend receives the
        // form that EncodingUtility produces. The other arguments pass through unchanged.
        String internalmsg = EncodingUtility.getEncodedString(msgcontent);

        // The argument order differs from this method's own: ApiService.MsgSend takes msgthread
        // before attached.
        return service.MsgSend(userid,
                frienduserid,
                internalmsg, msgtype,
                msgthread, attached);
    }

    public Call <NCommonObject> getMsgReadCall(int userid,
                                               int msgid){
        return service.MsgRead(userid,  msgid);
    }

    public Call <NCommonObject> getMsgReadAllCall(int userid, int frienduserid){
        return service.MsgReadAll(userid,  frienduserid);
    }

    public Call <NCommonObject> getMsgRetractAllCall(int userid,
                                                int frienduserid){
        return service.MsgRetractAll(userid,  frienduserid);
    }

    public Call <NCommonObject> getMsgRetractOneCall(int userid,
                                                   int id){
        return service.MsgRetractOne(userid,  id);
    }

    public Call <NCommonObject> getMsgFriendUpdateRelationCall(int userid,
                                               int frienduserid, int allow){
        return service.MsgFriendUpdateRelation(userid,  frienduserid,  allow);
    }

    /**
     * The target user id is a String here, while createIncomingCall below takes it as an int; each
     * is forwarded with the type it has.
     */
    public Call <NCommonObject> createOutgoingCall(String callerSID, int userId, String toUserid) {
        return service.createOutgoingCall(callerSID, userId, toUserid);
    }

    public Call <NCommonObject> updateOutgoingCallSID(String callerSID, int callerDBID){
        return service.updateOutgoingCallSID(callerSID, callerDBID);
    }

    public Call <NCommonObject> createIncomingCall(String callerSID, int userId,
                                                   int targetFriendUserId) {
        return service.createIncomingCall(callerSID, userId, targetFriendUserId);
    }

    /**
     * Both ids are plain ints; no call-state value is range-checked before it is sent.
     */
    public Call <NCommonObject> updateCallState(int callId, int callState) {
        return service.updateCallState(callId, callState);
    }

    public Call <NCommonObject> getCallState(int callId) {
        return service.getCallState(callId);
    }
}
