/*
 * Handles P02 by sending the host message held in RespondsMsg. On a negative send result it
 * reconnects and resends once, then either answers P03 for the POS or ends with
 * HOST_CONNECT_ERROR.
 */
package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.Log;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

/**
 * P02: sends the POS's host message to the host and answers P03. A failed send is tried once more
 * over a new connection.
 */
public class CommandP02Handler implements CommandHandler {
    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return Proxy.CMD_P02_REQUEST_SEND.equals(cmd);
    }

    @Override
    public HandleResult handle(String cmd, Proxy.RespondsMsg respMsg, ProxyPosConnection proxyPos,
            ProxyHostConnection proxyHost) {
        int sent = proxyHost.send(respMsg.hostMessage, respMsg.timeout);
        if (sent < 0) {
            LogStaticWrapper.getLog().v("P02 send error, reconnect host");
            try {
                // There is only one retry. If reconnect throws, resend is skipped and sent stays
                // negative; if resend also fails, the next check ends the proxy.
                proxyHost.reconnect(respMsg.timeout);
                sent = proxyHost.resend(respMsg.timeout);
            } catch (IOException e) {
                Log.exceptionLog(e);
            }
        }
        if (sent < 0) {
            return new HandleResult(Proxy.HOST_CONNECT_ERROR, 1);
        }
        return new HandleResult(Proxy.packRequest(Proxy.CMD_P03_RESPONSE_SEND, "", "", ""), 2);
    }
}
