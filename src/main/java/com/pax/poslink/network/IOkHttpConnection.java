/*
 * An OkHttp client set up by initClient that posts messages synchronously, optionally with its own
 * timeout.
 */
package com.pax.poslink.network;

import okhttp3.Response;

public interface IOkHttpConnection {

    int initClient(int wholeTimeOut);

    Response postSync(String msg);

    Response postSync(String msg, int timeOut);
}
