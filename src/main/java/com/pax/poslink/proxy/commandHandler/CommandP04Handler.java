package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

/**
 * P04: answers P05 with at most the expected count of bytes from the host. Bytes the host
 * connection gave beyond that are kept for the next P04 until clear.
 */
public class CommandP04Handler implements CommandHandler {
    private final StringBuffer pending = new StringBuffer();

    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return Proxy.CMD_P04_REQUEST_RECV.equals(cmd);
    }

    @Override
    public HandleResult handle(String cmd, Proxy.RespondsMsg respMsg, ProxyPosConnection proxyPos,
            ProxyHostConnection proxyHost) {
        synchronized (pending) {
            if (pending.length() < respMsg.expectLen) {
                StringBuffer received = new StringBuffer();
                if (proxyHost.recv(respMsg.expectLen - pending.length(), respMsg.timeout, received) < 0) {
                    return new HandleResult(Proxy.HOST_CONNECT_ERROR, 1);
                }
                pending.append(received);
            }
            int count = Math.min(respMsg.expectLen, pending.length());
            String data = pending.substring(0, count);
            pending.delete(0, count);
            return new HandleResult(Proxy.packRequest(Proxy.CMD_P05_RESPONSE_RECV, "", "", data), 2);
        }
    }

    public void clear() {
        synchronized (pending) {
            pending.setLength(0);
        }
    }
}
