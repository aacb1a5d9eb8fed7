package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * P06 of the POS listener: no final response follows, so P07 is written to the POS here and the
 * proxy ends.
 */
public class CommandP06POSlistenerHandler extends CommandP06Handler {
    @Override
    public HandleResult handle(String cmd, Proxy.RespondsMsg respMsg, ProxyPosConnection proxyPos,
            ProxyHostConnection proxyHost) {
        proxyHost.disconnect();
        if (proxyPos.writeData(Proxy.packRequest(Proxy.CMD_P07_RESPONSE_DISCONECT, "", "", ""), 3000) < 0) {
            LogStaticWrapper.getLog().v("P07 write to pos error");
            return new HandleResult(Proxy.POS_CONNECT_ERROR, 1);
        }
        return new HandleResult(Proxy.PROCESS_POS_MESSAGE_SUCCESS, 1);
    }
}
