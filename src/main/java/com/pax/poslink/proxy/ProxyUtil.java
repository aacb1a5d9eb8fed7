package com.pax.poslink.proxy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProxyUtil {
    /**
     * Comm types whose POS connection can carry the proxy's P commands (see ProxyFactoryAndroid).
     */
    public static final List<String> SUPPORT_COMM_TYPE = Collections.unmodifiableList(
            Arrays.asList("USB", "BLUETOOTH"));
}
