package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

public interface CommandHandler {
    boolean shouldHandleTheCommand(String cmd);

    /**
     * @param cmd the whole message received from the POS
     */
    HandleResult handle(String cmd, Proxy.RespondsMsg respMsg, ProxyPosConnection proxyPos, ProxyHostConnection proxyHost);
}
