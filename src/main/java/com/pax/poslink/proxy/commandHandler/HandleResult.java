package com.pax.poslink.proxy.commandHandler;

public class HandleResult {
    /**
     * 1: the proxy returns msg as its result; 2: msg is sent to the POS on the next exchange.
     */
    public int action;
    public String msg;

    public HandleResult(String msg, int action) {
        this.msg = msg;
        this.action = action;
    }
}
