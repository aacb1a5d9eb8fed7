/*
 * Handles the P00 connect request. It checks that the network is up, then opens the host
 * connection with the url, port and timeout already parsed into RespondsMsg. On success it answers
 * with a packed P01 for the POS (action 2); any failure ends the proxy with HOST_CONNECT_ERROR as
 * action 1.
 */
package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.Log;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

/**
 * P00: connects to the host the POS names and answers P01; a failed connect ends the proxy with
 * HOST_CONNECT_ERROR.
 */
public class CommandP00Handler implements CommandHandler {
    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        // Matches only a message equal to the P00 constant as a whole, not one that merely starts
        // with it.
        return Proxy.CMD_P00_REQUEST_CONNECT.equals(cmd);
    }

    /**
     * Handles the P00 that started the proxy, whose host, port and timeout were read by
     * Proxy.proxyProcess.
     */
    public HandleResult handleFirstP00(String posMessage, Proxy.RespondsMsg respMsg, ProxyPosConnection proxyPos,
            ProxyHostConnection proxyHost) {
        return handle(posMessage, respMsg, proxyPos, proxyHost);
    }

    @Override
    public HandleResult handle(String cmd, Proxy.RespondsMsg respMsg, ProxyPosConnection proxyPos,
            ProxyHostConnection proxyHost) {
        LogStaticWrapper.getLog().v("P00 connect host " + respMsg.url + ":" + respMsg.urlPort);
        // Checked first, so connect is never called while the network is down.
        if (!proxyHost.isNetworkAvailable()) {
            LogStaticWrapper.getLog().e("P00 network not available");
            return new HandleResult(Proxy.HOST_CONNECT_ERROR, 1);
        }
        try {
            ProcessTransResult result = proxyHost.connect(respMsg.url, respMsg.urlPort, respMsg.timeout);
            // A non-OK code and an IOException give the same result, so the POS sees one error for
            // both.
            if (result.Code != ProcessTransResult.ProcessTransResultCode.OK) {
                LogStaticWrapper.getLog().e("P00 connect host error: " + result.Msg);
                return new HandleResult(Proxy.HOST_CONNECT_ERROR, 1);
            }
        } catch (IOException e) {
            Log.exceptionLog(e);
            return new HandleResult(Proxy.HOST_CONNECT_ERROR, 1);
        }
        // P01 carries no fields; all three packRequest arguments are empty.
        return new HandleResult(Proxy.packRequest(Proxy.CMD_P01_RESPONSE_CONNECT, "", "", ""), 2);
    }
}
