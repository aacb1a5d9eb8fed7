/*
 * Holds the platform dex that NeptuneBase writes out when no platform class loader is found, as
 * hex strings in fields poslinkCore0 to poslinkCore(count-1). No such fragments are bundled in
 * this build: the platform classes come from the class path instead.
 */
package com.pax.poslink.internal;

public class POSLinkCore {
    public int count = 0;
}
