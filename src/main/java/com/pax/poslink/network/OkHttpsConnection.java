/*
 * Posts JSON messages synchronously over HTTPS with OkHttp and TLS 1.2 to the /POSLinkJSON path of
 * the configured host. initClient builds the client from a builder made in the constructor and
 * returns 0, or -1 if the TLS context can't be set up; postSync returns null until then. Every
 * request carries a last-Package header holding the current lastPackage value, and the
 * DynamicConnectTimeout interceptor reads it back to set the read timeout per call, so the
 * two-argument postSync changes the timeout only by updating that field.
 */
package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.internal.StringUtil;
import com.pax.poslink.ssl.NullX509TrustManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpsConnection implements IOkHttpConnection {
    protected final String ip;
    protected final int port;
    protected final int timeOut;

    /**
     * Read timeout in milliseconds sent in the last-Package header; starts as the whole timeout
     * given to initClient and is replaced by the two-argument postSync.
     */
    private int lastPackage;

    private OkHttpClient client;
    private OkHttpClient.Builder builder;

    public OkHttpsConnection(String ip, int port, int timeOut) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
        builder = new OkHttpClient.Builder();
    }

    @Override
    public int initClient(int wholeTimeOut) {
        lastPackage = wholeTimeOut;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            TrustManager[] tmTrustAllManager = new TrustManager[]{new NullX509TrustManager()};
            sslContext.init(null, tmTrustAllManager, new SecureRandom());
            // The constructor's timeOut is not used here: connect waits up to 15 seconds, and this
            // read timeout is only the fallback when the header value is not positive.
            client = builder
                    .addInterceptor(new DynamicConnectTimeout())
                    .connectTimeout(Long.valueOf(15), TimeUnit.SECONDS)
                    .readTimeout(Long.valueOf(wholeTimeOut), TimeUnit.MILLISECONDS)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return !StringUtil.isEmpty(hostname);
                        }
                    })
                    .sslSocketFactory(sslContext.getSocketFactory(), new NullX509TrustManager())
                    .build();
            return 0;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public Response postSync(String msg) {
        if (client == null) {
            return null;
        }

        LogStaticWrapper.getLog().v(Log.convert2Hex(msg,0));
        RequestBody body = RequestBody.create(msg, MediaType.parse("application/json"));

        Request request = new Request.Builder()
                .url("https://" + ip + ":" + port + "/POSLinkJSON")
                .header("Connection", "keep-alive")
                .header("Content-Type", "application/json")
                .header("last-Package", "" + lastPackage)
                .post(body)
                .build();

        try {
            return client.newCall(request).execute();
        } catch (IOException e) {
            Log.exceptionLog(e);
        }
        return null;
    }

    @Override
    public Response postSync(String msg, int lastPackageLength) {
        // The new value also persists for later one-argument calls, since the field is never
        // restored.
        this.lastPackage = lastPackageLength;
        return postSync(msg);
    }

    public class DynamicConnectTimeout implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Values of zero or less keep the client-wide read timeout set in initClient.
            int lastPackage = StringUtil.parseInt(request.header("last-Package"));
            if(lastPackage > 0){
                return chain.withReadTimeout(lastPackage, TimeUnit.MILLISECONDS).proceed(request);
            }
            return chain.proceed(request);
        }
    }
}
