/*
 * Appends a message's body to a packet. MultiMerchantFormatter.buildPacket returns its int result.
 */
package com.pax.poslink.internal;

public interface PacketWriter<T> {
    int writeTo(T param, StringBuilder packetBuilder);
}
