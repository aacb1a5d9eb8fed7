package com.pax.poslink.aidl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface IAIDLConnection {
    /**
     * Texts doCommunication returns in place of a reply when the link or the reply fails.
     */
    List<String> ERROR_MSGS = Collections.unmodifiableList(Arrays.asList(
            "ERROR: SERVICE CONNECT EXCEPTION",
            "ERROR:JSON ERROR"));

    String connect(int timeout);

    String doCommunication(String request);

    void disconnect();
}
