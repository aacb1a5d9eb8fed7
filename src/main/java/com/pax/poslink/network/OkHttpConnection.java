/*
 * Posts JSON messages synchronously over HTTP with OkHttp to the /POSLinkJSON path of the
 * configured host. initClient must run first to build the client; until then postSync returns
 * null. The connect timeout always comes from the constructor, while the read timeout comes from
 * initClient or from the two-argument postSync, which rebuilds the client from the saved builder.
 */
package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpConnection implements IOkHttpConnection {
    protected final String ip;
    protected final int port;
    protected final int timeOut;

    private OkHttpClient client;
    private OkHttpClient.Builder builder;

    public OkHttpConnection(String ip, int port, int timeOut) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
    }

    @Override
    public int initClient(int wholeTimeOut) {
        builder = new OkHttpClient.Builder();
        client = builder
                .connectTimeout(Long.valueOf(timeOut), TimeUnit.MILLISECONDS)
                .readTimeout(Long.valueOf(wholeTimeOut), TimeUnit.MILLISECONDS)
                .build();

        return 0;
    }

    @Override
    public Response postSync(String msg) {
        if (client == null) {
            return null;
        }

        LogStaticWrapper.getLog().v(Log.convert2Hex(msg,0));
        RequestBody body = RequestBody.create(msg, MediaType.parse("application/json"));

        Request request = new Request.Builder()
                .url("http://" + ip + ":" + port + "/POSLinkJSON")
                .header("Connection", "keep-alive")
                .header("Content-Type", "application/json")
                .post(body)
                .build();

        // Any I/O failure is logged and reported as a null response, so callers must check for
        // null and close a non-null response.
        try {
            return client.newCall(request).execute();
        } catch (IOException e) {
            Log.exceptionLog(e);
        }
        return null;
    }

    @Override
    public Response postSync(String msg, int timeOut) {
        // Reuses the builder from initClient, so calling this before initClient throws a
        // NullPointerException; the new read timeout stays in effect for later calls.
        client = builder
                .connectTimeout(Long.valueOf(this.timeOut), TimeUnit.MILLISECONDS)
                .readTimeout(Long.valueOf(timeOut), TimeUnit.MILLISECONDS)
                .build();
        return postSync(msg);
    }
}
