package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;

/**
 * Builds the Proxy that relays a terminal's host traffic for a comm setting. Without Android there
 * is no POS connection that carries P commands, so this base gives none; ProxyFactoryAndroid
 * builds them for USB and Bluetooth.
 */
public class ProxyFactory {
    public Proxy create(CommSetting commSetting) {
        return null;
    }
}
