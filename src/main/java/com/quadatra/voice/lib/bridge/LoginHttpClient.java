/*
 * Runs up to three TlvHttpSender calls in a fixed order: register (only when needed), auth, then
 * troops info. Each call is read through Reply before the next one starts. The Login passed in is
 * changed along the way, so after a registration the caller's object holds the new id and
 * password. Each path ends in one callback call: onResult with a refusal or with the troops info,
 * or onError from the catch.
 */
package com.quadatra.voice.lib.bridge;

import android.text.TextUtils;

import com.quadatra.voice.lib.common.AppConfig2;
import com.quadatra.voice.lib.model.msgv1.Login;
import com.quadatra.voice.lib.model.msgv1.LoginRes;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.info.AuthResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.RegisterResp;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.utils.MLog;

/**
 * The HTTP part of a V1 login, on the caller's thread: a login without a user id (yunva id) or
 * password first registers a new user and keeps its id and password in the Login; then the user
 * is authenticated, AppConfig2 takes the yunva id (and the password as its userId), and the
 * room's troops info is fetched. The callback gets the GetTroopsInfoResp, or a LoginRes when the
 * server refuses a step, or the exception that broke the chain.
 */
public class LoginHttpClient {

    /**
     * A single sender serves every login made through this object.
     */
    private TlvHttpSender sender = new TlvHttpSender();

    public void login(Login login, HttpRequestCallback<Object> callback) {
        try {
            // Either field being empty triggers a registration, and both the id and the password
            // are then replaced.
            if (TextUtils.isEmpty(login.getUserId()) || TextUtils.isEmpty(login.getPassword())) {
                Reply<RegisterResp> register = new Reply<>();
                sender.register(MessageBuilderV1.buildRegisterReq(), register);
                RegisterResp registerResp = register.get();
                if (refused(registerResp.getResult(), registerResp.getMsg(), login, callback)) {
                    return;
                }
                // The numeric yunva id is stored as text; auth parses it back.
                login.setUserId(String.valueOf(registerResp.getYunvaId()));
                login.setPassword(registerResp.getPassword());
            }

            Reply<AuthResp> auth = new Reply<>();
            // Long.valueOf throws NumberFormatException on a non-numeric user id, which the catch
            // reports through onError.
            sender.auth(MessageBuilderV1.buildAuthReq(Long.valueOf(login.getUserId()), login.getPassword()), auth);
            AuthResp authResp = auth.get();
            if (refused(authResp.getResult(), authResp.getMsg(), login, callback)) {
                return;
            }
            // AppConfig2 changes only after auth returns result 0; a refused or failed auth leaves
            // it as it was.
            AppConfig2.getInstance().setYunvaId(login.getUserId());
            AppConfig2.getInstance().setUserId(login.getPassword());

            Reply<GetTroopsInfoResp> troops = new Reply<>();
            // Uses the room id the caller put in the Login.
            sender.getTroopsInfo(MessageBuilderV1.buildGetTroopsInfoReq(login.getRoomId()), troops);
            GetTroopsInfoResp troopsInfo = troops.get();
            if (refused(troopsInfo.getResult(), troopsInfo.getMsg(), login, callback)) {
                return;
            }
            callback.onResult(troopsInfo);
        } catch (Exception e) {
            MLog.e("login http error ", e);
            callback.onError(e);
        }
    }

    /**
     * Result 0 lets the login go on. Any other result sends a LoginRes that carries the login's
     * serial number, result and msg, and returns true so that login stops at once.
     */
    private boolean refused(int result, String msg, Login login, HttpRequestCallback<Object> callback) {
        if (result == 0) {
            return false;
        }
        LoginRes loginRes = new LoginRes();
        loginRes.setMessageSerialNum(login.getMessageSerialNum());
        loginRes.setResult(result);
        loginRes.setMsg(msg);
        callback.onResult(loginRes);
        return true;
    }

    /**
     * Keeps what a TlvHttpSender call reported; the sender calls back before it returns.
     */
    private static class Reply<T> implements HttpRequestCallback<T> {
        private T result;
        private Exception error;

        @Override
        public void onResult(T result) {
            this.result = result;
        }

        @Override
        public void onError(Exception e) {
            error = e;
        }

        /**
         * Rethrows a reported error, otherwise returns the stored result.
         */
        T get() throws Exception {
            if (error != null) {
                throw error;
            }
            return result;
        }
    }
}
