package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

/**
 * P06: drops the host connection and answers P07; the transaction goes on until the POS sends its
 * final response.
 */
public class CommandP06Handler implements CommandHandler {
    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return Proxy.CMD_P06_REQUEST_DISCONECT.equals(cmd);
    }

    @Override
    public HandleResult handle(String cmd, Proxy.RespondsMsg respMsg, ProxyPosConnection proxyPos,
            ProxyHostConnection proxyHost) {
        proxyHost.disconnect();
        return new HandleResult(Proxy.packRequest(Proxy.CMD_P07_RESPONSE_DISCONECT, "", "", ""), 2);
    }
}
