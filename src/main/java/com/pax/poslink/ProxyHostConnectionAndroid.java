package com.pax.poslink;

import android.content.Context;

import com.pax.poslink.proxy.ProxyHostConnectionSSLChannel;

/**
 * The host link of the proxy on Android: a TLS channel to the host.
 */
public class ProxyHostConnectionAndroid extends ProxyHostConnectionSSLChannel {

    public ProxyHostConnectionAndroid(Context context) {
        super();
    }
}
