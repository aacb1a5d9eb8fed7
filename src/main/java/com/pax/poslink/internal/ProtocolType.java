/*
 * ProtocolParser picks PJ only when a successful reply names a protocol beginning with "PJ".
 */
package com.pax.poslink.internal;

public enum ProtocolType {
    PROTOCOL_TYPE_OLD,
    PROTOCOL_TYPE_PJ
}
