/*
 * Wraps one OkHttpClient, built once per instance with a 10 s connect and 30 s read and write
 * timeouts, and turns a url plus an optional body into an asynchronous call. Every public send
 * method ends in the private enqueue, which picks POST when a body exists and GET otherwise, then
 * hands the OkHttp Callback to OkHttp's dispatcher, so none of them blocks the caller.
 */
package com.lib.commonlib.http;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * OkHttp with the SDK's timeouts. The execute/enqueue calls run on OkHttp's threads
 * and answer through the callback.
 */
public class OkHttpClientImpl {

    private static final String OCTET_STREAM = "application/octet-stream";

    private final OkHttpClient okHttpClient;

    public OkHttpClientImpl() {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * POSTs bytes as application/octet-stream.
     */
    public void execute(String url, byte[] body, Callback callback) {
        enqueue(url, RequestBody.create(MediaType.parse(OCTET_STREAM), body), callback);
    }

    /**
     * POSTs text with the given content type.
     */
    public void execute(String url, String body, String contentType, Callback callback) {
        enqueue(url, RequestBody.create(MediaType.parse(contentType), body), callback);
    }

    /**
     * POSTs the body, or GETs the url when the body is null.
     */
    public void enqueue(String url, String body, String contentType, Callback callback) {
        // A null body is passed on as null rather than as an empty body, which is what makes the
        // request a GET; contentType is then ignored.
        enqueue(url, body == null ? null : RequestBody.create(MediaType.parse(contentType), body), callback);
    }

    private void enqueue(String url, RequestBody body, Callback callback) {
        Request.Builder builder = new Request.Builder().url(url);
        if (body != null) {
            builder.post(body);
        }
        okHttpClient.newCall(builder.build()).enqueue(callback);
    }
}
