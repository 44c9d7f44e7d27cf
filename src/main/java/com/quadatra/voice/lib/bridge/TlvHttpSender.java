/*
 * Sends TLV-encoded requests to the server's index URL over HTTP and decodes the binary replies
 * into TLV response objects. Each public method builds a POST with buildRequest and runs it
 * synchronously with execute, so the calling thread blocks until a reply or a failure. It then
 * rebuilds the TLV header from the reply's HTTP headers with parseHeader before decoding the body.
 * The shared state is the OkHttp client wrapper and an AtomicLong message-id counter, which keeps
 * ids distinct across threads for one sender instance. Results and errors go to the callback on
 * the calling thread, and a null callback simply drops them.
 */
package com.quadatra.voice.lib.bridge;

import com.quadatra.voice.lib.common.AppConfig2;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.tlv.protocolv1.info.AuthReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.AuthResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetGmgcUserInfoReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetGmgcUserInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.RegisterReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.RegisterResp;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.http.OkHttpClientImpl;
import com.lib.commonlib.utils.MLog;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.renvatec.tlv.v1.TlvAccessHeader;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public class TlvHttpSender {
    private OkHttpClientImpl httpClient;
    /**
     * Source of the msgId header values. It starts at 0 and buildRequest uses incrementAndGet, so
     * the first request gets 1 and the second gets 2.
     */
    private AtomicLong msgIdSeq;

    public TlvHttpSender() {
        httpClient = new OkHttpClientImpl();
        msgIdSeq = new AtomicLong(0);
    }

    /**
     * 注册用户
     */
    public void register(RegisterReq req, HttpRequestCallback<RegisterResp> callback) {
        Request httpReq = buildRequest(req, true);
        Call call = httpClient.getOkHttpClient().newCall(httpReq);
        // All four senders follow the same pattern. The try-with-resources closes the response on
        // every path. A non-2xx status is reported as a plain Exception. IOException covers
        // connection and body-read failures, and the catch-all also receives decode failures, a
        // ClassCastException when the reply decodes to another type, and NumberFormatException
        // from parseHeader.
        try (Response response = call.execute()) {
            if (response.isSuccessful()) {
                TlvAccessHeader header = parseHeader(response.headers());
                // decode gets a constant first argument fixed per method, 8192 here and in auth,
                // plus the msgCode read from the reply headers rather than the one in the request.
                RegisterResp registerResp = (RegisterResp) TlvManagerV1.getInstance().decode(8192, header.getMsgCode(), response.body().bytes());
                // The header fields travel as HTTP headers, not in the encoded body, so the
                // decoded object gets the header rebuilt by parseHeader attached to it.
                registerResp.setHeader(header);
                if (callback != null) {
                    callback.onResult(registerResp);
                }
            } else {
                if (callback != null) {
                    callback.onError(new Exception("RegisterReq request res not success"));
                }
            }
        } catch (IOException e) {
            MLog.e("register error ", e);
            if (callback != null) {
                callback.onError(e);
            }
        } catch (Exception e1) {
            MLog.e("register error ", e1);
            if (callback != null) {
                callback.onError(e1);
            }
        }
    }

    /**
     * 鉴权
     */
    public void auth(AuthReq req, HttpRequestCallback<AuthResp> callback) {
        Request httpReq = buildRequest(req, true);
        Call call = httpClient.getOkHttpClient().newCall(httpReq);
        try (Response response = call.execute()) {
            if (response.isSuccessful()) {
                TlvAccessHeader header = parseHeader(response.headers());
                // Auth uses the same flow and decode constant as register, but casts the result to
                // AuthResp.
                AuthResp authResp = (AuthResp) TlvManagerV1.getInstance().decode(8192, header.getMsgCode(), response.body().bytes());
                authResp.setHeader(header);
                if (callback != null) {
                    callback.onResult(authResp);
                }
            } else {
                if (callback != null) {
                    callback.onError(new Exception("AuthReq request res not success"));
                }
            }

        } catch (IOException e) {
            MLog.e("AuthReq error ", e);
            if (callback != null) {
                callback.onError(e);
            }
        } catch (Exception e1) {
            MLog.e("auth error ", e1);
            if (callback != null) {
                callback.onError(e1);
            }
        }
    }

    /**
     * 获取用户信息
     */
    public void getGmgcUserInfo(GetGmgcUserInfoReq req, HttpRequestCallback<GetGmgcUserInfoResp> callback) {
        Request httpReq = buildRequest(req, true);
        Call call = httpClient.getOkHttpClient().newCall(httpReq);
        try (Response response = call.execute()) {
            if (response.isSuccessful()) {
                TlvAccessHeader header = parseHeader(response.headers());
                // This method differs from register only in the decode constant, 10496, and the
                // GetGmgcUserInfoResp cast.
                GetGmgcUserInfoResp getGmgcUserInfoResp = (GetGmgcUserInfoResp) TlvManagerV1.getInstance().decode(10496, header.getMsgCode(), response.body().bytes());
                getGmgcUserInfoResp.setHeader(header);
                if (callback != null) {
                    callback.onResult(getGmgcUserInfoResp);
                }
            } else {
                if (callback != null) {
                    callback.onError(new Exception("GetGmgcUserInfoResp request res not success"));
                }
            }

        } catch (IOException e) {
            MLog.e("GetGmgcUserInfoResp error ", e);
            if (callback != null) {
                callback.onError(e);
            }
        } catch (Exception e1) {
            MLog.e("getGmgcUserInfo error ", e1);
            if (callback != null) {
                callback.onError(e1);
            }
        }
    }

    public void getTroopsInfo(GetTroopsInfoReq req, HttpRequestCallback<GetTroopsInfoResp> callback) {
        Request httpReq = buildRequest(req, true);
        Call call = httpClient.getOkHttpClient().newCall(httpReq);
        try (Response response = call.execute()) {
            if (response.isSuccessful()) {
                TlvAccessHeader header = parseHeader(response.headers());
                // Troops info replies are decoded with 45824 as the first argument.
                GetTroopsInfoResp getTroopsInfoResp = (GetTroopsInfoResp) TlvManagerV1.getInstance().decode(45824, header.getMsgCode(), response.body().bytes());
                getTroopsInfoResp.setHeader(header);
                if (callback != null) {
                    callback.onResult(getTroopsInfoResp);
                }
            } else {
                if (callback != null) {
                    callback.onError(new Exception("GetTroopsInfoResp request res not success"));
                }
            }
        } catch (IOException e) {
            MLog.e("GetTroopsInfoResp error ", e);
            if (callback != null) {
                callback.onError(e);
            }
        } catch (Exception e1) {
            MLog.e("GetTroopsInfoResp error ", e1);
            if (callback != null) {
                callback.onError(e1);
            }
        }
    }

    /**
     * Only the signal body is encoded into the POST payload. moduleId, msgCode and msgId are sent
     * as HTTP headers, and parseHeader reads the same names back from the reply. accessFlag maps
     * true to "1" and false to "0", and every caller in this class passes true.
     */
    private Request buildRequest(TlvSignal tlvSignal, boolean accessFlag) {
        // The id is taken before the request is built, so each built request gets its own id even
        // if it is never executed.
        long msgId = msgIdSeq.incrementAndGet();
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), TlvManagerV1.getInstance().encodeTlvSignalBody(tlvSignal));
        Request.Builder builder = new Request.Builder();
        // Setting Accept-Encoding to identity asks for an uncompressed body, so the bytes handed
        // to decode are the raw TLV payload.
        builder.addHeader("Content-Type", "application/octet-stream")
                .addHeader("Connection", "keep-alive")
                .addHeader("Accept-Encoding", "identity")
                .addHeader("appId", AppConfig2.getInstance().getAppId())
                .addHeader("moduleId", String.valueOf(tlvSignal.getModuleId()))
                .addHeader("msgCode", String.valueOf(tlvSignal.getMsgCode()))
                .addHeader("msgId", String.valueOf(msgId))
                .addHeader("flag", accessFlag ? "1" : "0")
                .url(ServerConfigManager.getInstance().getIndexUrl())
                .post(body);
        return builder.build();
    }

    /**
     * If any of the three headers is missing, headers.get returns null and Integer.valueOf or
     * Long.valueOf throws NumberFormatException. For example, a reply without msgId fails here and
     * reaches the caller's onError through the catch-all.
     */
    private TlvAccessHeader parseHeader(Headers headers) {
        String moduleIdStr = headers.get("moduleId");
        String msgCodeStr = headers.get("msgCode");
        String msgIdStr = headers.get("msgId");
        // buildHeader takes msgCode first, then moduleId, then msgId, which differs from the order
        // the strings are read above.
        return TlvManagerV1.getInstance().buildHeader(Integer.valueOf(msgCodeStr), Integer.valueOf(moduleIdStr), Long.valueOf(msgIdStr));
    }
}
