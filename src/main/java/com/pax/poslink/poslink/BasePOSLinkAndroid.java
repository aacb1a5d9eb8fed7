package com.pax.poslink.poslink;

import com.pax.poslink.proxy.POSListenerLauncher;

public class BasePOSLinkAndroid {
    /**
     * Loads the POS listener launcher, whose comm-setting listener then starts or stops the proxy
     * for every setting a PosLink is given.
     */
    public static void baseInit() {
        POSListenerLauncher.getInstance();
    }
}
